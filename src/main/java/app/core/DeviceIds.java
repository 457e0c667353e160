/*
 * The transactions store and the ids around it. Each row of the transactions table holds an
 * ordinal and a payload sealed with rowAad(ordinal) as associated data. runLocked opens the store
 * under the CashLock class monitor in one transaction and hands a Scanner to a step; visitEntries
 * hands every stored entry to a sink. readJson reads entries in CashLock.serialize form. appVersion
 * and deviceId name this installation.
 */
package app.core;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.JsonToken;

public final class DeviceIds {
    /** Columns of a transactions row; column 0 is the ordinal. */
    public static final String[] columns = {"ordinal", "payload"};

    /** The key column of a transactions row. */
    public static final String[] ids = {"ordinal"};

    /** The installed version name, or "" when the package manager does not know it. */
    public static String appVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A random id of this installation, made on first use and kept in the app's preferences. */
    public static synchronized String deviceId(Context context) {
        android.content.SharedPreferences prefs = ContextHelper.prefs(context);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public static byte[] rowAad(long ordinal) {
        return ("transaction\n" + ordinal).getBytes(StandardCharsets.UTF_8);
    }

    public static boolean sameKey(String a, String b) {
        return Objects.equals(a, b);
    }

    public static long countRecords(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM transactions", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Hands each entry of a JSON array in CashLock.serialize form to sink, in order. Any other
     * field, or a missing bank, date or amount, fails the read.
     */
    public static void readJson(StringReader in, JsonSink sink) throws Exception {
        JsonReader reader = new JsonReader(in);
        reader.beginArray();
        while (reader.hasNext()) {
            String bank = null, account = null, sig = null, content = null;
            Long date = null, amount = null, bal = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "bank": bank = reader.nextString(); break;
                    case "account": account = reader.nextString(); break;
                    case "date": date = reader.nextLong(); break;
                    case "amount": amount = reader.nextLong(); break;
                    case "bal": bal = reader.nextLong(); break;
                    case "sig": sig = reader.nextString(); break;
                    case "content": content = reader.nextString(); break;
                    default: throw new Exception("unknown transaction field " + name);
                }
            }
            reader.endObject();
            if (bank == null || date == null || amount == null) throw new Exception("incomplete transaction");
            sink.accept(new LedgerEntry(bank, account, date, amount, bal, sig, content));
        }
        reader.endArray();
        if (reader.peek() != JsonToken.END_DOCUMENT) throw new Exception("trailing transaction data");
    }

    /**
     * Runs step on the transactions store (transactions.db) in one transaction under the CashLock
     * class monitor, with a Scanner over its rows. The store's row key is made on first use and kept
     * wrapped by KeyVault; without one and without create, the step is not run and null comes back.
     * A failing step rolls back and its error passes out unchanged.
     */
    public static Object runLocked(Context context, boolean readOnly, boolean create, PayloadDecryptor step) {
        synchronized (CashLock.class) {
            java.io.File file = UiFactory.storageContext(context).getDatabasePath("transactions.db");
            ContextHelper.ensureDirectory(file.getParentFile());
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, new CorruptionHandler(5));
            FrameCipher cipher = null;
            try {
                StoreSchema.createMeta(db);
                String rowKey = StoreSchema.readMeta(db, "row_key");
                if (rowKey == null) {
                    if (!create) return null;
                    rowKey = KeyVault.wrap(StoreSchema.newKey());
                    StoreSchema.writeMeta(db, "row_key", rowKey);
                }
                cipher = FrameCipher.open(rowKey, "transactions");
                Scanner scanner = new Scanner(db, cipher);
                db.beginTransaction();
                try {
                    Object result = step.decrypt(scanner);
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            } finally {
                if (cipher != null) cipher.close();
                db.close();
            }
        }
    }

    /** Hands every stored transaction to sink in ordinal order, pageSize rows per query. */
    public static void visitEntries(Context context, int pageSize, JsonSink sink) {
        runLocked(context, true, false, scanner -> {
            scanner.collect(pageSize, sink);
            return null;
        });
    }

    /** A restored transaction needs a bank, a positive date and no empty account. */
    public static void requireValid(LedgerEntry entry) {
        if (entry.bank == null || entry.bank.trim().isEmpty() || entry.date <= 0L
                || (entry.account != null && entry.account.trim().isEmpty())) {
            throw new IllegalArgumentException("invalid transaction");
        }
    }

    /** Records that the account of incoming goes by the account of stored from now on. */
    public static void recordMismatch(LinkedHashMap renames, HashSet conflicts, LedgerEntry incoming, LedgerEntry stored) {
        recordRename(renames, conflicts, CashLock.accountKey(incoming.bank, incoming.account),
                CashLock.accountKey(stored.bank, stored.account));
    }

    /**
     * Records the rename from to to; a key seen with two different targets is dropped from renames
     * and kept in conflicts, so it is never renamed.
     */
    public static void recordRename(LinkedHashMap renames, HashSet conflicts, String from, String to) {
        if (conflicts.contains(from)) return;
        Object previous = renames.putIfAbsent(from, to);
        if (previous != null && !previous.equals(to)) {
            renames.remove(from);
            conflicts.add(from);
        }
    }

    /** Lets task hand its transactions to sink. */
    public static void forEach(CryptoTask task, JsonSink sink) {
        try {
            task.execute(sink);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
