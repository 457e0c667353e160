/*
 * Groups an open SQLiteDatabase with its helper and its primary and backup files, and records both
 * file paths in HistoryCursor.openPaths during construction.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class DatabaseHolder {
    public final SQLiteDatabase database;
    public final DatabaseHelper helper;
    public final File primaryFile;
    public final File backupFile;
    /**
     * version starts at 1 and is the only field that can change after construction.
     */
    public int version = 1;

    public DatabaseHolder(
            SQLiteDatabase database, DatabaseHelper helper, File primaryFile, File backupFile) {
        this.database = database;
        this.helper = helper;
        this.primaryFile = primaryFile;
        this.backupFile = backupFile;
        // Registers both file paths in the shared set of open paths.
        ConcurrentHashMap.KeySetView paths = HistoryCursor.openPaths;
        // The set is concurrent, so holders built on different threads can add paths at the same
        // time; adding a path already present leaves the set unchanged.
        paths.add(primaryFile.getPath());
        paths.add(backupFile.getPath());
    }
}
