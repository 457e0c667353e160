/*
 * Temporary encrypted store that works out residual spans: the part of an account's balance change
 * between two messages that give a balance which the transactions between them do not explain.
 * accept stages each transaction under its account's slot; scan replays each slot's transactions
 * group by group (one group per message time) through StagingRecord, keeps the running state of
 * the slot in residual_states, and writes each span with a non-zero residual into sorted runs of
 * residual_runs, which it then merges so the handler gets every span in order of end date. The key
 * is random and lives only as long as the store; close deletes the file.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class ResidualStore implements AutoCloseable {
    public final SQLiteDatabase database;
    public final FrameCipher cipher;
    public final CipherKeys slots;
    public final File file;
    public long nextOrdinal;

    public ResidualStore(SQLiteDatabase database, FrameCipher cipher, CipherKeys slots, File file) {
        this.database = database;
        this.cipher = cipher;
        this.slots = slots;
        this.file = file;
    }

    public static ResidualStore open(Context context) {
        try {
            File file = File.createTempFile("residual-", ".db", context.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE residual_transactions (ordinal INTEGER PRIMARY KEY, slot TEXT NOT NULL, date INTEGER NOT NULL, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE residual_states (slot TEXT PRIMARY KEY, date INTEGER NOT NULL, ordinal INTEGER NOT NULL, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE residual_runs (run_ordinal INTEGER NOT NULL, position_ordinal INTEGER NOT NULL, slot TEXT NOT NULL, date INTEGER NOT NULL, ordinal INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY (run_ordinal, position_ordinal))");
            byte[] key = new byte[32];
            FrameCipher.random.nextBytes(key);
            CipherKeys slots = new CipherKeys(key);
            FrameCipher.random.nextBytes(key);
            return new ResidualStore(db, new FrameCipher(key), slots, file);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Associated data of a sealed row: what it is, its slot, date and ordinal. */
    public static String associatedData(long date, long ordinal, String kind, String slot) {
        return "residual\n" + kind + "\n" + slot + "\n" + date + "\n" + ordinal;
    }

    /** The slot of an entry's account; the same bank and account always give the same slot. */
    public String identityOf(LedgerEntry entry) {
        return slots.digest("slot", CashLock.accountKey(entry.bank, entry.account));
    }

    public void accept(LedgerEntry entry) {
        String slot = identityOf(entry);
        long ordinal = nextOrdinal++;
        ContentValues values = new ContentValues();
        values.put("ordinal", ordinal);
        values.put("slot", slot);
        values.put("date", entry.date);
        values.put("payload", cipher.encrypt(new String(CashLock.serialize(Collections.singletonList(entry)), StandardCharsets.UTF_8),
                associatedData(entry.date, ordinal, "transaction", slot)));
        database.insertOrThrow("residual_transactions", null, values);
    }

    /** Hands every residual span to handler in order of end date, key and position. */
    public void scan(EntryHandler handler, int runSize, CancellationSignal cancel) {
        try {
            database.delete("residual_runs", null, null);
            ArrayList<Transaction> buffer = new ArrayList<>();
            long spans = 0;
            int runs = 0;
            try (Cursor slotCursor = database.rawQuery("SELECT DISTINCT slot FROM residual_transactions ORDER BY slot", null)) {
                while (slotCursor.moveToNext()) {
                    String slot = slotCursor.getString(0);
                    try (Cursor groups = database.rawQuery("SELECT DISTINCT date FROM residual_transactions WHERE slot=? ORDER BY date", new String[]{slot})) {
                        while (groups.moveToNext()) {
                            if (cancel != null) cancel.throwIfCanceled();
                            StagingRecord record = new StagingRecord(this, slot, groups.getLong(0));
                            try (Cursor rows = database.query("residual_transactions", new String[]{"ordinal", "payload"}, "slot=? AND date=?",
                                    new String[]{slot, Long.toString(record.group)}, null, null, "ordinal ASC")) {
                                while (rows.moveToNext()) record.applyTransaction(rows.getLong(0), rows.getString(1));
                            }
                            BalanceSnapshot span = settle(record);
                            if (span == null) continue;
                            buffer.add(new Transaction(slot, span.toDate, spans++, null, span));
                            if (buffer.size() == runSize) {
                                writeRun(runs++, buffer);
                                buffer.clear();
                            }
                        }
                    }
                }
            }
            if (!buffer.isEmpty()) writeRun(runs++, buffer);
            ArrayList<ResidualRunCursor> open = new ArrayList<>();
            for (int run = 0; run < runs; run++) {
                ResidualRunCursor cursor = new ResidualRunCursor(this, "residual_runs", run);
                cursor.advance();
                if (cursor.pending != null) open.add(cursor);
            }
            while (!open.isEmpty()) {
                if (cancel != null) cancel.throwIfCanceled();
                ResidualRunCursor first = open.get(0);
                for (ResidualRunCursor cursor : open) if (order(cursor.pending, first.pending) < 0) first = cursor;
                handler.handle(first.pending.category);
                first.advance();
                if (first.pending == null) open.remove(first);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores the slot's state after a group and gives the span the group closes, if any. A group
     * with a balance starts a new state there; a span is given only when the slot had a state, its
     * sums did not overflow and something is left unexplained.
     */
    public BalanceSnapshot settle(StagingRecord record) throws Exception {
        LedgerEntry last = record.lastEntry;
        if (last == null) {
            if (record.base == null) return null;
            LedgerEntry seed = record.base.item;
            saveState(record.slot, seed, record.base.startTime, record.total, record.transactions, record.exact);
            return null;
        }
        BalanceSnapshot span = null;
        if (record.base != null && record.exact) {
            LedgerEntry seed = record.base.item;
            try {
                long residual = Math.subtractExact(Math.subtractExact(last.balance, seed.balance), record.total);
                if (residual != 0) span = new BalanceSnapshot(last.bank, last.account, seed.date, last.date, residual, record.transactions);
            } catch (ArithmeticException e) {
                // A residual too large to hold is left out.
            }
        }
        saveState(record.slot, last, record.lastOrdinal, 0L, 0, true);
        return span;
    }

    public void saveState(String slot, LedgerEntry at, long ordinal, long inside, int count, boolean exact) throws Exception {
        JSONObject state = new JSONObject().put("version", 1).put("date", at.date).put("openOrdinal", ordinal)
                .put("bank", at.bank).put("account", at.account == null ? JSONObject.NULL : at.account)
                .put("balance", (long) at.balance).put("inside", inside).put("count", count).put("exact", exact);
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("date", at.date);
        values.put("ordinal", ordinal);
        values.put("payload", cipher.encrypt(state.toString(), associatedData(at.date, ordinal, "state", slot)));
        database.insertWithOnConflict("residual_states", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void writeRun(int run, ArrayList<Transaction> spans) throws Exception {
        Collections.sort(spans, ResidualStore::order);
        for (int position = 0; position < spans.size(); position++) {
            Transaction t = spans.get(position);
            BalanceSnapshot s = t.category;
            JSONObject json = new JSONObject().put("bank", s.bank).put("account", s.account == null ? JSONObject.NULL : s.account)
                    .put("fromDate", s.fromDate).put("toDate", s.toDate).put("amount", s.amount).put("movements", s.movements);
            ContentValues values = new ContentValues();
            values.put("run_ordinal", run);
            values.put("position_ordinal", position);
            values.put("slot", t.name);
            values.put("date", t.startMillis);
            values.put("ordinal", t.endMillis);
            values.put("payload", cipher.encrypt(json.toString(), associatedData(t.startMillis, t.endMillis, "span", t.name)));
            database.insertOrThrow("residual_runs", null, values);
        }
    }

    /** Opens one span row of a run; the span must belong to the row's slot. */
    public Transaction buildTransaction(long date, long ordinal, String slot, String payload) {
        try {
            JSONObject json = new JSONObject(cipher.decrypt(payload, associatedData(date, ordinal, "span", slot)));
            BalanceSnapshot span = new BalanceSnapshot(json.getString("bank"), json.isNull("account") ? null : json.getString("account"),
                    json.getLong("fromDate"), json.getLong("toDate"), json.getLong("amount"), json.getInt("movements"));
            if (span.toDate != date || !slot.equals(slots.digest("slot", CashLock.accountKey(span.bank, span.account)))) {
                throw new Exception("residual span identity mismatch");
            }
            return new Transaction(slot, date, ordinal, null, span);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static int order(Transaction a, Transaction b) {
        int order = Long.compare(a.category.toDate, b.category.toDate);
        if (order == 0) order = a.category.key().compareTo(b.category.key());
        return order != 0 ? order : Long.compare(a.endMillis, b.endMillis);
    }

    @Override
    public void close() {
        try {
            database.close();
        } finally {
            cipher.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
