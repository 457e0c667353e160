/*
 * Pages through the history_csv_rows table in (date, kind, ordinal) order, 256 rows per query.
 * Each query resumes strictly after the last key recorded through addRow. The caller must call
 * addRow for every row it consumes; otherwise the next queryNext returns rows already read. close
 * releases only the current cursor.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class HistoryCsvReader implements AutoCloseable {
    public final SQLiteDatabase database;
    public boolean hasLast;
    public long lastDate;
    public int lastKind;
    public long lastOrdinal;
    public Cursor cursor;

    public HistoryCsvReader(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Closes the previous page's cursor before opening a new one; returns false once no rows
     * remain after the last key.
     */
    public final boolean queryNext() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        String selection = null;
        String[] args = null;
        if (hasLast) {
            // A row-value comparison on the same columns as the ORDER BY gives keyset paging
            // without OFFSET.
            selection = "(date, kind, ordinal) > (?, ?, ?)";
            args = new String[] { Long.toString(lastDate), Integer.toString(lastKind),
                    Long.toString(lastOrdinal) };
        }
        cursor = database.query("history_csv_rows", UiFactory.HISTORY_CSV_COLUMNS, selection, args, null, null,
                "date ASC, kind ASC, ordinal ASC", Integer.toString(256));
        return cursor.getCount() != 0;
    }

    /**
     * Requires each key to be strictly greater than the previous one. For example, after (100, 2,
     * 5), the key (100, 2, 5) is rejected as a duplicate, while (100, 3, 0) is accepted because
     * kind decides the tie.
     */
    public final void addRow(long date, int kind, long ordinal) {
        if (hasLast) {
            int compare = Long.compare(date, lastDate);
            if (compare == 0) {
                compare = Integer.compare(kind, lastKind);
                if (compare == 0) compare = Long.compare(ordinal, lastOrdinal);
            }
            if (compare <= 0) throw sneakyThrow(new Exception("invalid history CSV row order"));
        }
        hasLast = true;
        lastDate = date;
        lastKind = kind;
        lastOrdinal = ordinal;
    }

    @Override
    public final void close() {
        if (cursor != null) cursor.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
