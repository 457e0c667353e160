/*
 * Immutable budget window holding a start, span, limit and a read-only copy of its entries, with a
 * digest computed once from start, span and entries; hasData is true when the span is nonzero or
 * there are entries.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TimeBudget {
    public final long start;
    public final long span;
    public final long limit;
    public final List entries;
    public final long digest;

    public TimeBudget(long start, long span, long limit, List entries) {
        this.start = start;
        this.span = span;
        this.limit = limit;
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.digest = AmountFormatter.digest(start, span, entries);
    }

    public final boolean hasData() {
        return span != 0L || !entries.isEmpty();
    }
}
