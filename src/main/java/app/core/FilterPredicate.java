/*
 * A Predicate whose test depends on kind. Kind 0 checks a String against a HashSet. Kind 1 keeps
 * map entries whose Long value is held by a number of names other than one in a value-to-names
 * index. Any other kind compares LedgerEntry values through AmountFormatter.isSameEntry.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object source;

    public FilterPredicate(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final boolean test(Object arg) {
        switch (kind) {
            case 0: {
                return ((HashSet) source).contains((String) arg);
            }
            case 1: {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Long> entry = (Map.Entry<String, Long>) arg;
                HashMap<Long, Set<String>> buckets = (HashMap<Long, Set<String>>) source;
                Set<String> names = buckets.get(entry.getValue());
                // E.g. with buckets {5=[a,b], 7=[c]}, entry a=5 passes and c=7 does not, so only
                // values held by a single name are rejected.
                return names.size() != 1;
            }
            default: {
                LedgerEntry outer = (LedgerEntry) source;
                LedgerEntry inner = (LedgerEntry) arg;
                return AmountFormatter.isSameEntry(outer, inner);
            }
        }
    }
}
