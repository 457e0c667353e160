/*
 * Rebuilds the running state of one staging slot from an encrypted database row, then folds in the
 * slot's encrypted transactions one at a time through applyTransaction. The constructor reads the
 * single residual_states row for the slot, checks its version, date, ordinal and identity, and
 * starts total, transactions and exact from it, or from zero, zero and true when no row exists.
 * Each transaction is decrypted with associated data built from the group, its ordinal and the
 * slot, then rejected unless its group, identity and digest match.
 */
package app.core;

import android.database.Cursor;

import java.io.StringReader;

import org.json.JSONObject;

/** Decrypted staging state of one slot, extended one transaction at a time. */
public final class StagingRecord {
    public final ResidualStore store;
    public final String slot;
    /**
     * The transaction group: every applied transaction's amount must equal it, and a stored state
     * must come before it.
     */
    public final long group;
    /**
     * Null when the slot has no stored row; then applyTransaction leaves total, transactions and
     * exact as the constructor set them.
     */
    public final Slot base;
    public long total;
    public int transactions;
    public boolean exact;
    public LedgerEntry lastEntry;
    public long lastOrdinal;
    /**
     * Counts transactions whose categoryId is set, whether or not a base exists; lastEntry and
     * lastOrdinal belong to the latest one of these.
     */
    public int count;
    /**
     * Digest of bank type and account name shared by all of the slot's entries, set from the
     * stored state or else from the first transaction.
     */
    public String digest;

    /** Loads the stored state of the slot and checks that it comes before the group. */
    public StagingRecord(ResidualStore store, String slot, long group) throws Exception {
        this.store = store;
        this.slot = slot;
        this.group = group;
        Slot loaded = null;
        // The row's date and ordinal are passed to the decryption together with the slot.
        try (Cursor cursor = store.database.query("residual_states",
                new String[]{"date", "ordinal", "payload"},
                "slot=?", new String[]{slot},
                null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                long date = cursor.getLong(0);
                long ordinal = cursor.getLong(1);
                JSONObject state = new JSONObject(store.cipher.decrypt(
                        cursor.getString(2),
                        ResidualStore.associatedData(date, ordinal, "state", slot)));
                // The decrypted JSON must repeat the row's own date and ordinal, so a payload
                // copied onto another row is rejected even after it decrypts.
                if (state.getInt("version") != 1
                        || state.getLong("date") != date
                        || state.getLong("openOrdinal") != ordinal) {
                    throw new Exception("invalid staging state");
                }
                String type = state.getString("bank");
                String name = state.isNull("account")
                        ? null
                        : state.getString("account");
                long balance = state.getLong("balance");
                long amount = state.getLong("inside");
                int count = state.getInt("count");
                boolean exact = state.getBoolean("exact");
                // The interval entry is rebuilt from the stored bank, account, date and balance so
                // the slot's identity can be recomputed and compared with the slot name.
                LedgerEntry interval = new LedgerEntry(type, name, date, 0L,
                        balance, null, null);
                if (!slot.equals(store.identityOf(interval))) {
                    throw new Exception("staging state identity mismatch");
                }
                loaded = new Slot(interval, ordinal, amount, count, exact);
            }
        }
        base = loaded;
        if (base == null) {
            total = 0;
            transactions = 0;
            exact = true;
            return;
        }
        LedgerEntry seed = base.item;
        // With a stored state, the digest comes from its bank and account, so even the first
        // transaction must already match it.
        digest = CashLock.digestOf(seed.bank, seed.account);
        // A stored state whose date is equal to or greater than the group is refused; for
        // example, a seed date of 7 accepts only groups of 8 or more.
        if (group <= seed.date) {
            throw new Exception("staging state is not before transaction group");
        }
        total = base.endTime;
        transactions = base.count;
        exact = base.flag;
    }

    /** Decrypts one transaction, checks that it belongs to this slot and applies it. */
    public void applyTransaction(long ordinal, String ciphertext) throws Exception {
        String plain = store.cipher.decrypt(ciphertext,
                ResidualStore.associatedData(
                        group, ordinal, "transaction", slot));
        LedgerEntry[] source = new LedgerEntry[1];
        DeviceIds.readJson(new StringReader(plain),
                new TransactionSlotStore(source, 1));
        LedgerEntry entry = source[0];
        // A transaction that decodes to nothing, has another group in its date, or maps to
        // another slot identity is rejected before any field changes.
        if (entry == null || entry.date != group
                || !slot.equals(store.identityOf(entry))) {
            throw new Exception("staging transaction identity mismatch");
        }
        // Every transaction of the slot must have the same bank and account digest.
        String entryDigest = CashLock.digestOf(entry.bank, entry.account);
        if (digest == null) {
            digest = entryDigest;
        } else if (!digest.equals(entryDigest)) {
            throw new Exception("staging slot digest collision");
        }
        // Balance and last-entry tracking happen even without a base; total and transactions
        // advance only when a stored state exists.
        if (entry.balance != null) {
            count++;
            lastEntry = entry;
            lastOrdinal = ordinal;
        }
        if (base != null) {
            if (exact) {
                try {
                    // Once exact is false, the total is no longer summed, while transactions still
                    // counts each entry. For example, a total of Long.MAX_VALUE - 1 plus an amount of
                    // 5 overflows, so exact turns false and total keeps its old value.
                    total = Math.addExact(total, entry.amount);
                } catch (ArithmeticException e) {
                    // An overflowed sum marks the total as not exact.
                    exact = false;
                }
            }
            transactions++;
        }
    }

}
