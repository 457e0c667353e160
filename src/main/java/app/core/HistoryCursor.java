/*
 * The reading side of a committed timeline database. Rows of one day come back newest first, a
 * page at a time: firstPage from the newest row, pageAt from either side of an anchor given as
 * (date, row id). Payments open to a BalanceSnapshot and transfers to their one LedgerEntry. Copies
 * share the database, key and lock; DatabaseHolder.version counts them, and the last close closes
 * the database, wipes the key and deletes the files. open makes a new timeline in the cache
 * directory, first deleting timeline files that no open cursor holds (openPaths).
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class HistoryCursor implements AutoCloseable {
    public static final ConcurrentHashMap.KeySetView openPaths = ConcurrentHashMap.newKeySet();

    public final SQLiteDatabase database;
    public final DatabaseHolder source;
    public final FrameCipher key;
    public final Object lock;
    public boolean closed;

    public HistoryCursor(SQLiteDatabase database, DatabaseHolder source, FrameCipher key, Object state) {
        this.database = database;
        this.source = source;
        this.key = key;
        this.lock = state;
    }

    public static TimelineWriter open(Context context) {
        try {
            File directory = context.getCacheDir();
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // A database's journal, WAL and shared-memory files go with it.
                    String base = file.getPath().replaceFirst("-(journal|wal|shm)$", "");
                    if (file.getName().startsWith("timeline-") && !openPaths.contains(base)) file.delete();
                }
            }
            File primary = File.createTempFile("timeline-", ".db", directory);
            primary.delete();
            DatabaseHelper helper = new DatabaseHelper(context, primary.getPath());
            DatabaseHolder holder = new DatabaseHolder(helper.getWritableDatabase(), helper, primary, new File(primary.getPath() + "-journal"));
            byte[] bytes = new byte[32];
            FrameCipher.random.nextBytes(bytes);
            return new TimelineWriter(holder, new FrameCipher(bytes));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public HistoryCursor copy() {
        synchronized (lock) {
            if (closed) throw new IllegalStateException("history cursor is closed");
            source.version++;
            return new HistoryCursor(database, source, key, lock);
        }
    }

    /** The newest rows of day, at most limit of them. */
    public ItemRange read(String day, int limit) {
        return firstPage(day, limit);
    }

    public ItemRange firstPage(String day, int limit) {
        return page(day, "day=?", new String[]{day}, "date DESC, id DESC", limit, false);
    }

    /** The rows of day just newer (or older) than the anchor, still listed newest first. */
    public ItemRange pageAt(String day, TimeRange anchor, boolean newer, int limit) {
        String[] args = {day, Long.toString(anchor.startMillis), Long.toString(anchor.startMillis), Long.toString(anchor.endMillis)};
        return newer
                ? page(day, "day=? AND (date>? OR (date=? AND id>?))", args, "date ASC, id ASC", limit, true)
                : page(day, "day=? AND (date<? OR (date=? AND id<?))", args, "date DESC, id DESC", limit, false);
    }

    public ItemRange page(String day, String selection, String[] args, String order, int limit, boolean reverse) {
        try {
            ArrayList records = new ArrayList();
            boolean more;
            synchronized (lock) {
                if (closed) throw new IllegalStateException("history cursor is closed");
                try (Cursor cursor = database.query("timeline_rows", new String[]{"id", "kind", "date", "row_key", "payload"},
                        selection, args, null, null, order, Integer.toString(limit + 1))) {
                    while (records.size() < limit && cursor.moveToNext()) records.add(readRow(cursor));
                    more = cursor.moveToNext();
                }
            }
            if (reverse) Collections.reverse(records);
            // expanded: older rows follow the page; pinned: newer rows come before it. A page read
            // off an anchor has rows on the anchor's side.
            boolean anchored = args.length > 1;
            return new ItemRange(day, records, reverse || more, reverse ? more : anchored);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public RangeRecord readRow(Cursor cursor) throws Exception {
        long id = cursor.getLong(0);
        long date = cursor.getLong(2);
        String plain = key.decrypt(cursor.getString(4), TimelineWriter.rowAad(cursor.getString(3)));
        if (cursor.getInt(1) == 0) {
            JSONObject json = new JSONObject(plain);
            BalanceSnapshot span = new BalanceSnapshot(json.getString("bank"), json.isNull("account") ? null : json.getString("account"),
                    json.getLong("fromDate"), json.getLong("toDate"), json.getLong("amount"), json.getInt("movements"));
            return new RangeRecord(date, id, null, span);
        }
        LedgerEntry[] entry = new LedgerEntry[1];
        DeviceIds.readJson(new StringReader(plain), new TransactionSlotStore(entry, 2));
        if (entry[0] == null) throw new Exception("empty timeline row");
        return new RangeRecord(date, id, entry[0], null);
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            if (--source.version > 0) return;
        }
        try {
            source.helper.close();
        } finally {
            key.close();
            openPaths.remove(source.primaryFile.getPath());
            openPaths.remove(source.backupFile.getPath());
            SQLiteDatabase.deleteDatabase(source.primaryFile);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
