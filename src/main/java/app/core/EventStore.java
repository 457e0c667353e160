/*
 * Temporary encrypted store that a restore stages its records in before merging them. key_map
 * maps a record's key to the key it is stored under (active when it names a live key); entries
 * holds the staged entries and tombstones of each key and metadata kind; aliases the metadata
 * destinations that AliasRepairer marks for repair; commitment_deletions and commitment_events the
 * staged commitment deletions and settlement events. Each row is found by a keyed digest and its
 * payload is sealed with that digest in its associated data, so a payload moved to another row
 * fails to open. The keys are random and live only as long as the store; close deletes the file.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventStore implements AutoCloseable {
    public final SQLiteDatabase db;
    public final FrameCipher cipher;
    public final CipherKeys keys;
    public final File file;

    public EventStore(SQLiteDatabase db, FrameCipher cipher, CipherKeys keys, File file) {
        this.db = db;
        this.cipher = cipher;
        this.keys = keys;
        this.file = file;
    }

    public static EventStore open(Context context) {
        try {
            File file = File.createTempFile("events-", ".db", context.getCacheDir());
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE key_map (source_digest TEXT PRIMARY KEY, active INTEGER NOT NULL, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE entries (entry_digest TEXT PRIMARY KEY, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE aliases (source_digest TEXT PRIMARY KEY, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE commitment_deletions (id_digest TEXT PRIMARY KEY, payload TEXT NOT NULL)");
            db.execSQL("CREATE TABLE commitment_events (ordinal INTEGER PRIMARY KEY, commitment_ordinal INTEGER NOT NULL, event_digest TEXT NOT NULL, payload TEXT NOT NULL)");
            byte[] key = new byte[32];
            FrameCipher.random.nextBytes(key);
            CipherKeys keys = new CipherKeys(key);
            FrameCipher.random.nextBytes(key);
            return new EventStore(db, new FrameCipher(key), keys, file);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** The keyed digest of a row's identity text. */
    public String digest(String text) {
        return keys.digest(text);
    }

    /**
     * The key that key is stored under. With active set, only a mapping to a live key counts and
     * none gives null; otherwise any mapping counts and none gives key itself.
     */
    public String lookup(String key, boolean active) throws JSONException {
        String digest = digest("key_map\n" + key);
        try (Cursor cursor = db.query("key_map", new String[]{"active", "payload"}, "source_digest=?", new String[]{digest}, null, null, null)) {
            if (cursor.moveToFirst() && (!active || cursor.getInt(0) != 0)) {
                return new JSONObject(cipher.decrypt(cursor.getString(1), "key_map\n" + digest)).getString("target");
            }
        }
        return active ? null : key;
    }

    /** The staged entry of key and kind ("key", "kind" and a "status" tombstone), or null. */
    public JSONObject findEntry(String key, int kind) throws JSONException {
        String digest = digest("entry\n" + kind + "\n" + key);
        try (Cursor cursor = db.query("entries", new String[]{"payload"}, "entry_digest=?", new String[]{digest}, null, null, null)) {
            return cursor.moveToFirst() ? new JSONObject(cipher.decrypt(cursor.getString(0), "entry\n" + digest)) : null;
        }
    }

    public boolean hasEntry(String key, int kind) throws JSONException {
        return findEntry(key, kind) != null;
    }

    /** The tombstone of key and kind: true when deleted, false when kept, null when there is none. */
    public Boolean statusFor(String key, int kind) throws JSONException {
        JSONObject entry = findEntry(key, kind);
        return entry == null || entry.isNull("status") ? null : entry.getBoolean("status");
    }

    /**
     * Stages that key is stored under target; active marks target as a live key. A later write of
     * the same key replaces the earlier one.
     */
    public void write(String key, String target, boolean active) throws JSONException {
        String digest = digest("key_map\n" + key);
        ContentValues values = new ContentValues();
        values.put("source_digest", digest);
        values.put("active", active ? 1 : 0);
        values.put("payload", cipher.encrypt(new JSONObject().put("target", target).toString(), "key_map\n" + digest));
        db.insertWithOnConflict("key_map", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Hands each staged entry of metadata kind to task, in staging order; each row must open. */
    public void enqueue(int kind, VisitorTask task) throws JSONException {
        try (Cursor cursor = db.query("entries", new String[]{"entry_digest", "payload"}, null, null, null, null, "rowid ASC")) {
            while (cursor.moveToNext()) {
                JSONObject entry = new JSONObject(cipher.decrypt(cursor.getString(1), "entry\n" + cursor.getString(0)));
                if (entry.getInt("kind") == kind) task.run(entry);
            }
        }
    }

    /**
     * Stages a settlement event of the commitment at commitmentOrdinal: settled on day, as
     * CommitmentMerger reads it back.
     */
    public void stageEvent(long commitmentOrdinal, long day, boolean settled) throws JSONException {
        String eventDigest = digest("event\n" + commitmentOrdinal + "\n" + day);
        ContentValues values = new ContentValues();
        values.put("commitment_ordinal", commitmentOrdinal);
        values.put("event_digest", eventDigest);
        values.put("payload", cipher.encrypt(new JSONObject().put("date", day).put("settled", settled).toString(),
                UiFactory.contextFor(commitmentOrdinal, eventDigest)));
        db.insertOrThrow("commitment_events", null, values);
    }

    /** True when destination is already marked for repair under kind; its row must open. */
    public boolean hasAlias(String destination, int kind) {
        String digest = digest("metadata-repair-destination\n" + kind + "\n" + destination);
        try (Cursor cursor = db.query("aliases", new String[]{"payload"}, "source_digest=?", new String[]{digest}, null, null, null)) {
            if (!cursor.moveToFirst()) return false;
            cipher.decrypt(cursor.getString(0), UiFactory.utf8(digest));
            return true;
        }
    }

    @Override
    public void close() {
        try {
            db.close();
        } finally {
            cipher.close();
            SQLiteDatabase.deleteDatabase(file);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
