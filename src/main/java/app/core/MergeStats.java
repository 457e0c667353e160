/*
 * Flags that a backup restore sets while it merges records: whether any stored record changed,
 * whether a message was restored, whether the account preferences were applied or rejected, and
 * the counts that the restore summary shows.
 */
package app.core;

public final class MergeStats {
    public boolean changed;
    public boolean messageRestored;
    public boolean preferencesApplied;
    public boolean preferencesRejected;
    // What the restore brought in, for its summary: records, entries and items restored, commitments
    // added (spacing), whether only metadata changed (showHeader), and the cash state's outcome.
    public int restoredRecords;
    public int restoredEntries;
    public int restoredItems;
    public int spacing;
    public boolean showHeader;
    public boolean cashImported;
    public boolean cashConflict;
}
