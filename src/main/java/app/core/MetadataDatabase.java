/*
 * Opens metadata.db, the store of notes and tags. Its tables: store_meta (key, value), holding the
 * owner token, and metadata (id, kind, lookup, payload), one encrypted row per label and kind,
 * found by its keyed lookup digest. A corrupt file is kept in place for recovery.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MetadataDatabase extends SQLiteOpenHelper {
    public MetadataDatabase(Context context, int version) {
        super(context, "metadata.db", null, version, new CorruptionHandler(3));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StoreSchema.createMeta(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata (id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER NOT NULL, lookup TEXT NOT NULL, payload TEXT NOT NULL, UNIQUE (kind, lookup))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
