/*
 * Holds an immutable copy of a list of RangeRecord items, TimeRange bounds taken from its first
 * and last records, and expanded and pinned flags.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemRange {
    public final List items;
    public final TimeRange first;
    public final TimeRange last;
    public final boolean expanded;
    public final boolean pinned;

    public ItemRange(String label, ArrayList list, boolean expanded, boolean pinned) {
        // Copying before wrapping means later changes to the caller's list do not show through
        // items.
        items = Collections.unmodifiableList(new ArrayList(list));
        boolean empty = list.isEmpty();
        TimeRange lastRange = null;
        TimeRange firstRange;
        // An empty list leaves both first and last null; a single record gives first and last
        // ranges built from the same record.
        if (empty) {
            firstRange = null;
        } else {
            RangeRecord record = (RangeRecord) list.get(0);
            firstRange = new TimeRange(record.startTime, record.endTime);
        }
        first = firstRange;
        if (!list.isEmpty()) {
            RangeRecord record = (RangeRecord) list.get(list.size() - 1);
            lastRange = new TimeRange(record.startTime, record.endTime);
        }
        last = lastRange;
        this.expanded = expanded;
        this.pinned = pinned;
    }
}
