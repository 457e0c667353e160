package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable value; categories is copied into a read-only list, so later changes to the caller's
 * list do not show, and null becomes the shared empty list.
 */
public final class TaggedEntry {
    public final int kind;
    public final long begin;
    public final List tags;
    public final String label;
    public final String note;
    public TaggedEntry(long begin, int tags, String label, String timestamp, ArrayList categories) {
        this.begin = begin;
        this.kind = tags;
        this.label = label;
        this.note = timestamp;
        this.tags = categories == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(new ArrayList(categories));
    }
}
