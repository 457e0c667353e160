/*
 * The transactions store as a restore merges into it, over one open Scanner session. find gives
 * the stored entry whose normalized identity (CashLock.entryKey of KeyBuilder.normalizeEntry)
 * equals the incoming entry's, so a stored entry with an unnormalized account still matches; insert
 * stores a new entry under an ordinal and makes it findable. The stored rows are read once, when
 * it opens.
 */
package app.core;

import java.util.HashMap;

public final class LocalContextDb {
    public final Scanner scanner;
    public final HashMap<String, LedgerEntry> stored = new HashMap<>();

    public LocalContextDb(Scanner scanner) {
        this.scanner = scanner;
        scanner.collect(256, entry -> stored.putIfAbsent(CashLock.entryKey(KeyBuilder.normalizeEntry(entry)), entry));
    }

    public LedgerEntry find(LedgerEntry entry) {
        return stored.get(CashLock.entryKey(KeyBuilder.normalizeEntry(entry)));
    }

    public void insert(long ordinal, LedgerEntry entry) {
        scanner.emit(ordinal, entry);
        stored.put(CashLock.entryKey(KeyBuilder.normalizeEntry(entry)), entry);
    }
}
