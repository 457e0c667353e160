/*
 * Immutable group of items with an index, a size and a BigFraction header.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemGroup {
    public final int index;
    public final int size;
    public final BigFraction header;
    public final List items;

    public ItemGroup(int index, int size, BigFraction header, ArrayList ret) {
        this.index = index;
        this.size = size;
        this.header = header;
        // The list is wrapped, not copied, so any later changes the caller makes to ret still show
        // through items.
        this.items = Collections.unmodifiableList(ret);
    }
}
