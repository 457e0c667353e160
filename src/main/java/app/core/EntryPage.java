/*
 * One page of entries with a cursor and a more-pages flag; items is a read-only view that still
 * reflects later changes to the given list.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntryPage {
    public final List items;
    public final long cursor;
    public final boolean hasMore;

    public EntryPage(ArrayList arrayList, long cursor, boolean hasMore) {
        this.items = Collections.unmodifiableList(arrayList);
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}
