/*
 * Holds one balance snapshot as a set of fields that are never reassigned, with its entry list
 * made read-only.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StorePage {
    public final List entries;
    public final long timestamp;
    public final boolean active;
    public final int count;
    public final String label;
    public final String source;

    public StorePage(ArrayList entries, long timestamp, boolean active, int count, String label, String source) {
        // The unmodifiable wrapper is a view, so later changes to the caller's ArrayList still
        // show through entries.
        this.entries = Collections.unmodifiableList(entries);
        this.timestamp = timestamp;
        this.active = active;
        this.count = count;
        this.label = label;
        this.source = source;
    }
}
