/*
 * One history result kept by HistoryWarmup under its QueryKey; the cache owns resource and closes
 * it when the entry is dropped (ActionRunnable2 kind 7, HistoryWarmup.invalidate).
 */
package app.core;

public final class CachedEntry {
    public final HistoryResult resource;

    public CachedEntry(HistoryResult resource) {
        this.resource = resource;
    }
}
