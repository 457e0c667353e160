/*
 * Result of one history read: entry, debit and credit lists, a totals map, flags for further pages
 * in either direction, and start and end cursors.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoryPage {
    public final List entries;
    public final List debits;
    public final List credits;
    public final Map totals;
    public final boolean hasMore;
    public final boolean hasPrevious;
    public final TimeRange startCursor;
    public final TimeRange endCursor;

    public HistoryPage(
            ArrayList entries, ArrayList debits, ArrayList credits,
            LinkedHashMap totals, boolean hasMore, boolean hasPrevious, TimeRange startCursor, TimeRange endCursor) {
        // The lists are read-only views over the caller's lists, but totals is copied first, so
        // later edits to the given map do not reach this page.
        this.entries = Collections.unmodifiableList(entries);
        this.debits = Collections.unmodifiableList(debits);
        this.credits = Collections.unmodifiableList(credits);
        this.totals = Collections.unmodifiableMap(new LinkedHashMap(totals));
        this.hasMore = hasMore;
        this.hasPrevious = hasPrevious;
        this.startCursor = startCursor;
        this.endCursor = endCursor;
    }
}
