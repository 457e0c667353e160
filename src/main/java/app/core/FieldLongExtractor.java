/*
 * Reads one long field chosen by selector: 0 gives a LedgerEntry's amount, 1 a BalanceSnapshot's
 * toDate, and anything else its fromDate.
 */
package app.core;

import java.util.function.ToLongFunction;

public final class FieldLongExtractor implements ToLongFunction {
    public final int selector;
    public FieldLongExtractor(int selector) { this.selector = selector; }
    @Override public final long applyAsLong(Object entry) {
        switch (selector) {
            case 0: return ((LedgerEntry) entry).amount;
            case 1: return ((BalanceSnapshot) entry).toDate;
            default: return ((BalanceSnapshot) entry).fromDate;
        }
    }
}
