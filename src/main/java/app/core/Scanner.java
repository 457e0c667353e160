/*
 * One open session on the encrypted transactions table. Each row holds an ordinal and a payload:
 * a one-entry list in CashLock.serialize form, sealed by cipher with DeviceIds.rowAad(ordinal) as
 * associated data, so a payload moved to another row fails to open. begin, emit and flush append
 * entries; collect hands every stored entry to a sink in ordinal order, a page at a time.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.util.Collections;

public final class Scanner {
    /** Bumped by notifyChange, so a reader can tell that the table changed since it looked. */
    public static volatile long changes;

    public final SQLiteDatabase database;
    public final FrameCipher cipher;

    public Scanner(SQLiteDatabase database, FrameCipher cipher) {
        this.database = database;
        this.cipher = cipher;
        database.execSQL("CREATE TABLE IF NOT EXISTS transactions (ordinal INTEGER PRIMARY KEY, payload TEXT NOT NULL)");
    }

    /** The first free ordinal: one past the highest stored, or 0 when the table is empty. */
    public long begin() {
        try (Cursor cursor = database.rawQuery("SELECT MAX(ordinal) FROM transactions", null)) {
            cursor.moveToFirst();
            return cursor.isNull(0) ? 0L : cursor.getLong(0) + 1L;
        }
    }

    /** Stores entry under ordinal; an ordinal already taken throws SQLException. */
    public void emit(long ordinal, LedgerEntry entry) {
        ContentValues values = toValues(entry);
        values.put("ordinal", ordinal);
        values.put("payload", cipher.seal(CashLock.serialize(Collections.singletonList(entry)), DeviceIds.rowAad(ordinal)));
        database.insertOrThrow("transactions", null, values);
    }

    public void flush() {
        notifyChange();
    }

    public void notifyChange() {
        changes++;
    }

    /** The columns of a row besides ordinal and payload; the table keeps none in the clear. */
    public ContentValues toValues(LedgerEntry entry) {
        return new ContentValues();
    }

    /**
     * Opens the payload of the cursor's row, whose column 0 is the ordinal. A wrong key, a row
     * moved to another ordinal or a changed byte throws AEADBadTagException; a payload that does
     * not hold exactly one entry throws.
     */
    public LedgerEntry readEntry(Cursor cursor) throws Exception {
        String plain = cipher.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("payload")), DeviceIds.rowAad(cursor.getLong(0)));
        LedgerEntry[] slot = new LedgerEntry[1];
        DeviceIds.readJson(new StringReader(plain), new TransactionSlotStore(slot, 3));
        if (slot[0] == null) throw new Exception("empty transaction row");
        return slot[0];
    }

    /**
     * Hands every stored entry to sink in ordinal order, reading pageSize rows per query; a failure
     * of the sink or of a row leaves unchanged, checked or not.
     */
    public void collect(int pageSize, JsonSink sink) {
        try {
            long after = -1L;
            while (true) {
                int count = 0;
                try (Cursor cursor = database.query("transactions", new String[]{"ordinal", "payload"}, "ordinal > ?",
                        new String[]{Long.toString(after)}, null, null, "ordinal ASC", Integer.toString(pageSize))) {
                    while (cursor.moveToNext()) {
                        after = cursor.getLong(0);
                        count++;
                        sink.accept(readEntry(cursor));
                    }
                }
                if (count < pageSize) return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
