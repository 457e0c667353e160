/*
 * Reads one page of at most 16 rows from the definitions table with id greater than minId, in
 * ascending id order. It returns them in an ItemSnapshot together with the last id read and a
 * more-rows flag, so the next call can continue from that id.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public final class DefinitionPageLoader implements Resolver {
    public final long minId;

    public DefinitionPageLoader(long minId) {
        this.minId = minId;
    }

    @Override // app.core.Resolver
    public final Object resolve(DataSource dbSession) {
        ArrayList items = new ArrayList();
        // A negative minId is clamped to 0.
        long max = Math.max(0L, this.minId);
        SQLiteDatabase db = dbSession.db;
        String[] columns = new String[3];
        columns[0] = "id";
        columns[1] = "lookup";
        columns[2] = "payload";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(max);
        // One row beyond the page size of 16 tells whether more rows follow
        Cursor cursor = db.query("definitions", columns, "id>?", selectionArgs, (String) null, (String) null, "id ASC", Integer.toString(17));
        long lastId = max;
        boolean hasMore = false;
        while (true) {
            try {
                if (!cursor.moveToNext()) {
                    break;
                }
                // The 17th row is never added. It only sets hasMore, and lastId stays at the 16th
                // row's id, so the next page starts at that 17th row.
                if (items.size() == 16) {
                    hasMore = true;
                    break;
                }
                items.add((CalendarConverter) dbSession.readRow(cursor, true).value);
                lastId = cursor.getLong(0);
            } catch (Throwable error) {
                // On any failure the cursor is closed before rethrowing, and an error from close
                // is attached as suppressed.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
        }
        cursor.close();
        // With no rows, lastId equals the clamped minId and hasMore is false.
        return new ItemSnapshot(items, lastId, hasMore);
    }
}
