/*
 * Works on the source store (sources.db): the bank messages kept for restore and backup, and the
 * transactions and balances observed in each. open makes the store on first use, its keys wrapped
 * by KeyVault, with one observation table per kind: each row names its message's row id and holds
 * the observation's JSON sealed as CipherKeys.observe seals it. execute runs one CryptoStep on the
 * store in one transaction under the CashLock class monitor and gives back its result; a failing
 * step rolls back and its error passes out unchanged. dispatch hands every kept message, with its
 * observations, to a RecordWriter.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class Dispatcher {
    /** Columns of both observation tables. */
    public static final String[] observationColumns = {"id", "source_id", "digest", "payload"};

    public static SQLiteDatabase open(Context context) throws Exception {
        File file = UiFactory.storageContext(context).getDatabasePath("sources.db");
        ContextHelper.ensureDirectory(file.getParentFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, new CorruptionHandler(4));
        try {
            StoreSchema.createSources(db);
            db.execSQL("CREATE TABLE IF NOT EXISTS transaction_observations (id INTEGER PRIMARY KEY, source_id INTEGER NOT NULL, digest TEXT NOT NULL, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS balance_observations (id INTEGER PRIMARY KEY, source_id INTEGER NOT NULL, digest TEXT NOT NULL, payload TEXT NOT NULL)");
            return db;
        } catch (Throwable thrown) {
            db.close();
            throw thrown;
        }
    }

    public static Object execute(Context context, CryptoStep step) {
        synchronized (CashLock.class) {
            SQLiteDatabase db = null;
            SourceStore source = null;
            try {
                db = open(context);
                source = new SourceStore(db);
                db.beginTransaction();
                try {
                    Object result = step.apply(new CipherKeys(source));
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            } finally {
                if (source != null) source.store.close();
                if (db != null) db.close();
            }
        }
    }

    /**
     * Hands each kept message to writer in row order, pageSize messages per query, with its
     * transactions as IndexedEntry (parser rule, entry) and its balances as AccountBalance (as
     * SectionRange to a backup's JsonHistoryWriter), each in the order they were recorded.
     */
    public static void dispatch(Context context, int pageSize, RecordWriter writer) {
        synchronized (CashLock.class) {
            SQLiteDatabase db = null;
            SourceStore source = null;
            try {
                db = open(context);
                source = new SourceStore(db);
                long last = -1;
                while (true) {
                    ArrayList<ArchiveWriter> page = new ArrayList<>();
                    try (Cursor cursor = db.query("sources", StoreSchema.SOURCE_COLUMNS, "id>?", new String[]{Long.toString(last)},
                            null, null, "id ASC", Integer.toString(pageSize))) {
                        while (cursor.moveToNext()) page.add(source.readRecord(cursor));
                    }
                    if (page.isEmpty()) return;
                    for (ArchiveWriter record : page) {
                        ArrayList<IndexedEntry> entries = new ArrayList<>();
                        for (JSONObject t : observations(source, "transaction_observations", record.id)) entries.add(transactionOf(t));
                        ArrayList<Object> balances = new ArrayList<>();
                        for (JSONObject b : observations(source, "balance_observations", record.id)) balances.add(writer instanceof JsonHistoryWriter ? (Object) new SectionRange(b.getInt("parser"), b.getLong("date"),
                                b.getLong("balance"), b.getString("bank"), b.isNull("account") ? null : b.getString("account")) : balanceOf(b, record));
                        writer.writeEntries(new ParsedSms(record.id, record.address, record.body, record.time, record.rule), entries, balances);
                        last = record.id;
                    }
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            } finally {
                if (source != null) source.store.close();
                if (db != null) db.close();
            }
        }
    }

    /**
     * The observations of one message in table, opened; a row whose digest does not match its
     * message and payload is refused.
     */
    public static ArrayList<JSONObject> observations(SourceStore source, String table, long sourceId) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<>();
        try (Cursor cursor = source.database.query(table, observationColumns, "source_id=?", new String[]{Long.toString(sourceId)},
                null, null, "id ASC")) {
            while (cursor.moveToNext()) out.add(open(source, table, cursor));
        }
        return out;
    }

    /**
     * The observation at the cursor (a row of observationColumns in table), opened; a row whose
     * digest does not match its message and payload is refused.
     */
    public static JSONObject open(SourceStore source, String table, Cursor cursor) throws Exception {
        String digest = cursor.getString(2);
        String payload = source.store.decrypt(cursor.getString(3), table + "\n" + digest);
        if (!digest.equals(source.hasher.digest(table, Long.toString(cursor.getLong(1), 10), payload))) {
            throw new Exception("observation does not match its source");
        }
        return new JSONObject(payload);
    }

    public static IndexedEntry transactionOf(JSONObject t) throws org.json.JSONException {
        return new IndexedEntry(t.getInt("parser"), new LedgerEntry(t.getString("bank"),
                t.isNull("account") ? null : t.getString("account"), t.getLong("date"), t.getLong("amount"),
                t.isNull("bal") ? null : t.getLong("bal"), t.isNull("sig") ? null : t.getString("sig"),
                t.isNull("content") ? null : t.getString("content")));
    }

    public static AccountBalance balanceOf(JSONObject b, ArchiveWriter record) throws org.json.JSONException {
        return new AccountBalance(b.getString("bank"), b.getLong("balance"), b.getLong("date"),
                record.address, b.isNull("account") ? null : b.getString("account"));
    }

    /**
     * Hands each kept message of an open store to task in row order, pageSize messages per query;
     * task takes the message's observations from the cursors it reads along.
     */
    public static void replaySources(SourceStore source, int pageSize, ObservationTask task) throws Exception {
        long last = -1;
        while (true) {
            ArrayList<ArchiveWriter> page = new ArrayList<>();
            try (Cursor cursor = source.database.query("sources", StoreSchema.SOURCE_COLUMNS, "id>?", new String[]{Long.toString(last)},
                    null, null, "id ASC", Integer.toString(pageSize))) {
                while (cursor.moveToNext()) page.add(source.readRecord(cursor));
            }
            if (page.isEmpty()) return;
            for (ArchiveWriter record : page) {
                task.replay(record);
                last = record.id;
            }
        }
    }

    /**
     * Keeps the bank messages a scan read (sender, body and arrival each) in the sources table, with
     * the transaction and the balance each gives, as a restore keeps them; a figure's details find
     * its message there.
     */
    public static void keepMessages(Context context, ArrayList<Object[]> messages) {
        if (messages.isEmpty()) return;
        execute(context, keys -> {
            for (Object[] message : messages) {
                String sender = (String) message[0], body = (String) message[1];
                long arrival = (Long) message[2];
                ParsedSms sms = keys.decrypt(sender, body, arrival, 0);
                LedgerEntry entry = sms == null ? null : SmsParser.parse(BankPatterns.bankFor(sender), body, arrival);
                if (entry == null) continue;
                keys.apply(sms, 0, entry);
                if (entry.balance != null) keys.lookup(sms, 0, entry.bank, entry.account, arrival, entry.balance);
            }
            return null;
        });
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
