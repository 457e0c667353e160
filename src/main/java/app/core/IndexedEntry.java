/*
 * Immutable pairing of a ledger entry with an integer index.
 */
package app.core;

public final class IndexedEntry {
    public final int index;
    public final LedgerEntry entry;

    public IndexedEntry(int index, LedgerEntry entry) {
        this.index = index;
        this.entry = entry;
    }
}
