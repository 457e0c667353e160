/*
 * Mutable tally of one sync run: lists of new, changed and removed items and of errors, plus
 * counters, with no synchronization of its own.
 */
package app.core;

import java.util.ArrayList;

public final class SyncState {
    public SyncState() {
    }

    public final ArrayList<StringIntPair> newItems = new ArrayList<>();
    public final ArrayList<MovementGroup> changedItems = new ArrayList<>();
    public final ArrayList<MovementGroup> removedItems = new ArrayList<>();
    public final ArrayList<MovementGroup> errors = new ArrayList<>();
    public int added;
    public int updated;
    public int skipped;
    public int failed;
}
