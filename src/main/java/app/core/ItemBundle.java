/*
 * Carries an item list together with a TopBuffer header and a Candidate footer, all fixed at
 * construction.
 */
package app.core;

import java.util.List;

public final class ItemBundle {
    public final List items;
    public final TopBuffer header;
    public final Candidate footer;

    public ItemBundle(List items, TopBuffer header, Candidate footer) {
        this.items = items;
        this.header = header;
        this.footer = footer;
    }
}
