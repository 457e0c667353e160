/*
 * The writing side of a timeline database: one transaction stays open while rows are appended
 * through one compiled insert, each payload sealed with the row's key as associated data.
 * Timeline.snapshot commits it and hands database, source, key and state to a HistoryCursor;
 * close before that rolls back and releases everything.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class TimelineWriter implements AutoCloseable {
    public SQLiteDatabase database;
    /** The files and helper behind the database. */
    public DatabaseHolder source;
    public FrameCipher key;
    /** The monitor that the cursors of this timeline share. */
    public Object state;
    public SQLiteStatement statement;
    public boolean active;
    public boolean closed;

    public TimelineWriter(DatabaseHolder source, FrameCipher key) {
        this.source = source;
        this.database = source.database;
        this.key = key;
        this.state = new Object();
        database.beginTransaction();
        statement = database.compileStatement("INSERT INTO timeline_rows (kind, date, row_key, day, payload) VALUES (?, ?, ?, ?, ?)");
        active = true;
    }

    public static String rowKey(int kind, long sequence) {
        return kind + ":" + sequence;
    }

    public static String rowAad(String rowKey) {
        return "timeline\n" + rowKey;
    }

    public void append(int kind, long date, String rowKey, String day, String payload) {
        if (closed || !active) throw new IllegalStateException("timeline is closed");
        statement.clearBindings();
        statement.bindLong(1, kind);
        statement.bindLong(2, date);
        statement.bindString(3, rowKey);
        statement.bindString(4, day);
        statement.bindString(5, key.encrypt(payload, rowAad(rowKey)));
        statement.executeInsert();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (!active) return;
        active = false;
        try {
            statement.close();
            database.endTransaction();
        } finally {
            new HistoryCursor(database, source, key, state).close();
        }
    }
}
