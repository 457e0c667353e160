/*
 * Opens one temporary timeline database at a given path. Its table timeline_rows holds one sealed
 * row per payment (kind 0) or transfer (kind 1): the message time, the row's key, the day it is
 * listed under and the payload.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String path) {
        super(context, path, null, 1, new CorruptionHandler(1));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE timeline_rows (id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER NOT NULL, date INTEGER NOT NULL, row_key TEXT NOT NULL UNIQUE, day TEXT NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE INDEX timeline_day ON timeline_rows (day, date, id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
