/*
 * Immutable holder that ties an int version to an insertion-ordered map of entries and an Outcome.
 * The map is stored as passed, so its contents can still change.
 */
package app.core;

import java.util.LinkedHashMap;

public final class CacheSnapshot {
    public final int version;

    public final LinkedHashMap entries;

    public final Outcome source;

    public CacheSnapshot(int version, LinkedHashMap entries, Outcome source) {
        this.version = version;
        this.entries = entries;
        this.source = source;
    }
}
