/*
 * Holds a list, its timestamp and a completion flag in fields that never change.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only view of a list together with a timestamp and a completion flag.
 */
public final class ItemSnapshot {
    public final List items;
    public final long timestamp;
    public final boolean complete;

    public ItemSnapshot(ArrayList items, long timestamp, boolean complete) {
        // The wrapper can't be changed, but it is a view of the passed list, so later changes to
        // that list still show through.
        this.items = Collections.unmodifiableList(items);
        this.timestamp = timestamp;
        this.complete = complete;
    }

}
