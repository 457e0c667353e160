/*
 * Staging table of a history CSV export: history_csv_rows holds one sealed row per balance span
 * (kind 0) or movement (kind 1), keyed by date, kind and ordinal in the order HistoryCsvReader
 * pages them. slot names a row's account by a keyed digest, so accounts never appear in the clear.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class HistoryStore {
    public final SQLiteDatabase database;
    public final FrameCipher crypto;
    public final CipherKeys slots;

    public HistoryStore(SQLiteDatabase database, FrameCipher crypto, CipherKeys slots) {
        this.database = database;
        this.crypto = crypto;
        this.slots = slots;
        database.execSQL("CREATE TABLE IF NOT EXISTS history_csv_rows (kind INTEGER NOT NULL, slot TEXT NOT NULL, date INTEGER NOT NULL, ordinal INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY (date, kind, ordinal))");
    }

    public String slotFor(String bank, String account) {
        return slots.digest("slot", CashLock.accountKey(bank, account));
    }

    /** A span needs a bank, dates in order and a movement count that is not negative. */
    public static void validateRange(BalanceSnapshot span) {
        if (span == null || span.bank == null || span.bank.isEmpty() || span.fromDate > span.toDate || span.movements < 0) {
            throw new IllegalArgumentException("invalid residual span");
        }
    }

    /** Associated data of a row: the same kind, date, ordinal and slot as its columns. */
    public static String payloadAad(int kind, long date, long ordinal, String slot) {
        return "history-csv\n" + kind + "\n" + date + "\n" + ordinal + "\n" + slot;
    }
}
