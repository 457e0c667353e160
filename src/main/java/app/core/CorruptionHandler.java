/*
 * Reacts to SQLite reporting a corrupt database by throwing an SQLiteException that names which
 * database failed. It never deletes or reopens the file, so the corrupt file stays in place.
 * variant picks the message: 0 commitment, 1 generic, 2 staged, 3 metadata, 4 source and any other
 * value transaction.
 */
package app.core;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class CorruptionHandler implements DatabaseErrorHandler {
    public final int variant;

    public CorruptionHandler(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onCorruption(SQLiteDatabase database) {
        // Every branch throws, so the failure reaches whatever code was opening or using the
        // database.
        switch (this.variant) {
            default: {
                throw new SQLiteException("transaction database is corrupt; preserved for recovery");
            }
            case 4: {
                throw new SQLiteException("source database is corrupt; preserved for recovery");
            }
            case 3: {
                throw new SQLiteException("metadata database is corrupt; preserved for recovery");
            }
            case 2: {
                throw new SQLiteException("staged database is corrupt; preserved");
            }
            case 1: {
                throw new SQLiteException("database is corrupt; preserved");
            }
            case 0: {
                throw new SQLiteException("commitment database is corrupt; preserved for recovery");
            }
        }
    }
}
