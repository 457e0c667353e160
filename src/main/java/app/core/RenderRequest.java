/*
 * What one history load asks for: the calendar (calendarFlag true for Jalali) the entries are
 * dated and bucketed in, the sources (banks, "Cash") and the accounts to keep (empty keeps all),
 * the direction and date-range filter (window: index 1 deposits, -1 withdrawals, other both;
 * data the first day and owner the last, either null for open), the search text, the tags an
 * entry must all carry, and the days whose rows the result reads ahead, queryOptions rows each.
 */
package app.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class RenderRequest {
    public final boolean calendarFlag;
    public final LinkedHashSet accounts;
    public final LinkedHashSet categories;
    public final ProgressReporter window;
    public final String query;
    public final List requiredTags;
    public final Set dateKeys;
    public final int queryOptions = 128;

    public RenderRequest(boolean calendarFlag, LinkedHashSet accounts, LinkedHashSet categories,
            ProgressReporter window, String query, List requiredTags, Set dateKeys) {
        this.calendarFlag = calendarFlag;
        this.accounts = accounts;
        this.categories = categories;
        this.window = window;
        this.query = query;
        this.requiredTags = requiredTags;
        this.dateKeys = dateKeys;
    }
}
