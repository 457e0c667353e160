/*
 * Carries an item list together with a TopBuffer header and a TimedSnapshot footer, all fixed at
 * construction.
 */
package app.core;

import java.util.List;

public final class ItemBundle {
    public final List items;
    public final TopBuffer header;
    public final TimedSnapshot footer;

    public ItemBundle(List items, TopBuffer header, TimedSnapshot footer) {
        this.items = items;
        this.header = header;
        this.footer = footer;
    }
}
