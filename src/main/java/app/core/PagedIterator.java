/*
 * Iterates a `SettlementList` lazily, one page at a time. Each `hasNext` first runs a kind 4
 * `TaskAdapter` check against the list's database. It then fetches the first page at cursor 0, or the
 * next page at the current page's cursor once the current page is used up and more remain. `next`
 * returns each item's day.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PagedIterator implements Iterator {
    public final SettlementList source;
    public EntryPage currentPage;
    public int index;

    public PagedIterator(SettlementList source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        source.readWithin(new TaskAdapter(this, 4));
        // A new page is fetched only at the start or when the current page is exhausted and
        // reports more. An exhausted last page is never refetched.
        if (currentPage == null
                || index == currentPage.items.size() && currentPage.hasMore) {
            long cursor = currentPage == null ? 0L : currentPage.cursor;
            currentPage = (EntryPage) source.readWithin(new SettlementLoader(this, cursor, 2));
            index = 0;
        }
        // A freshly fetched empty page ends iteration even if it reports more.
        return index < currentPage.items.size();
    }

    @Override
    public Object next() {
        // Calling `hasNext` here means every `next` also runs the guard and may trigger the page
        // fetch.
        if (!hasNext()) throw new NoSuchElementException();
        return ((SettlementRecord) currentPage.items.get(index++)).day;
    }

}
