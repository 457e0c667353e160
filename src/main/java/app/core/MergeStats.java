/*
 * Flags that a backup restore sets while it merges records: whether any stored record changed,
 * whether a message was restored, and whether the account preferences were applied or rejected.
 */
package app.core;

public final class MergeStats {
    public boolean changed;
    public boolean messageRestored;
    public boolean preferencesApplied;
    public boolean preferencesRejected;
}
