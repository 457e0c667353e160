/*
 * Walks one run of a residual table row by row, keeping the current transaction in pending. Each
 * advance fetches the single row with the next higher position_ordinal. Positions must be
 * consecutive and start at 0. Transactions must not decrease when ordered by category toDate, then
 * category key, then endMillis.
 */
package app.core;

import android.database.Cursor;

public final class ResidualRunCursor {
    public final ResidualStore owner; public final String tableName; public final long runOrdinal;
    public long lastPosition = -1; public Transaction pending;
    public ResidualRunCursor(ResidualStore s, String tableName, long runOrdinal) { owner = s; this.tableName = tableName; this.runOrdinal = runOrdinal; }
    public final void advance() {
        Transaction next = null; long nextPosition = 0;
        try (Cursor cursor = owner.database.query(tableName,
                new String[]{"slot", "date", "ordinal", "payload", "position_ordinal"},
                "run_ordinal=? AND position_ordinal>?",
                new String[]{Long.toString(runOrdinal), Long.toString(lastPosition)}, null, null,
                "position_ordinal ASC", "1")) {
            if (cursor.moveToFirst()) next = owner.buildTransaction(cursor.getLong(1), cursor.getLong(2), cursor.getString(0), cursor.getString(3));
            // No further row, or a row that buildTransaction turns into null, ends the run:
            // pending becomes null and lastPosition stays as it was.
            if (next == null) { pending = null; return; }
            nextPosition = cursor.getLong(4);
        }
        // Example: after position 4 the next row must be 5, and a row at 6 throws. The MAX_VALUE
        // test keeps lastPosition + 1 from overflowing.
        if (lastPosition == Long.MAX_VALUE || nextPosition != lastPosition + 1)
            throw sneakyThrow(new Exception("invalid residual run order"));
        if (pending != null) {
            int order = Long.compare(pending.category.toDate, next.category.toDate);
            if (order == 0) { order = pending.category.key().compareTo(next.category.key()); if (order == 0) order = Long.compare(pending.endMillis, next.endMillis); }
            // Equal keys pass; only a strictly descending pair fails.
            if (order > 0) throw sneakyThrow(new Exception("invalid residual run order"));
        }
        pending = next; lastPosition = nextPosition;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
