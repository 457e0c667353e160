/*
 * JsonSink that validates and normalizes each ledger entry and inserts it if the store has no
 * match. New entries get increasing ordinals from the shared array, and each insert is counted.
 * Name mismatches and merge-key renames are recorded into the shared collections.
 */
package app.core;

import java.util.HashSet;
import java.util.LinkedHashMap;

public final class TransactionApplier implements JsonSink {
    public final LocalContextDb store;
    public final long[] ordinal;
    public final long[] applied;
    public final LinkedHashMap counter;
    public final HashSet removed;
    public final LinkedHashMap renamedKeys;
    public final HashSet renamed;

    public TransactionApplier(LocalContextDb store, long[] ordinal, long[] applied, LinkedHashMap counter, HashSet removed, LinkedHashMap renamedKeys, HashSet renamed) {
        this.store = store;
        this.ordinal = ordinal;
        this.applied = applied;
        this.counter = counter;
        this.removed = removed;
        this.renamedKeys = renamedKeys;
        this.renamed = renamed;
    }

    @Override
    public void accept(LedgerEntry transaction) {
        DeviceIds.requireValid(transaction);
        LedgerEntry normalizedTx = KeyBuilder.normalizeEntry(transaction);
        LedgerEntry existing = store.find(normalizedTx);
        if (existing == null) {
            long ordinalValue = ordinal[0];
            // Once Long.MAX_VALUE has been assigned, the next new entry fails here instead of
            // wrapping around to negative ordinals.
            if (ordinalValue < 0L) {
                throw new IllegalStateException("transaction ordinal exhausted");
            }
            store.insert(ordinalValue, normalizedTx);
            // -1 marks the ordinal space as used up.
            ordinal[0] = ordinalValue == Long.MAX_VALUE ? -1L : ordinalValue + 1L;
            ++applied[0];
        }
        LedgerEntry storedTx = existing != null ? existing : normalizedTx;
        // A name change from normalization is recorded as a mismatch and skips the rename check,
        // which only applies to entries that were already stored.
        if (!DeviceIds.sameKey(transaction.account, normalizedTx.account)) {
            DeviceIds.recordMismatch(counter, removed, transaction, storedTx);
        } else if (existing != null) {
            final String oldMergeKey = CashLock.entryKey(transaction);
            final String newMergeKey = CashLock.entryKey(existing);
            // A rename is recorded only when the stored key differs and normalization left the
            // incoming key unchanged. For example, incoming "A" that normalizes to "A" against a
            // stored "B" records A to B.
            if (!oldMergeKey.equals(newMergeKey)
                    && oldMergeKey.equals(CashLock.entryKey(normalizedTx)))
                DeviceIds.recordRename(renamedKeys, renamed, oldMergeKey, newMergeKey);
        }
    }
}
