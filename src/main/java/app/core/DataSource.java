/*
 * One open commitments database. definitions holds one sealed row per commitment, found by the
 * keyed digest of its id (lookup); settlements holds the settled dues of a definition;
 * commitment_deletions the tombstones of deleted ids; store_meta the store id and a revision that
 * notifyChanged advances, so a reader can tell (commitmentsHash) that commitments changed since it
 * started.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public final class DataSource {
    public final SQLiteDatabase db;
    public final FrameCipher cipher;
    public final CipherKeys keys;
    public final String storeId;
    public String commitmentsHash;

    public DataSource(SQLiteDatabase db, FrameCipher cipher, CipherKeys keys) {
        this.db = db;
        this.cipher = cipher;
        this.keys = keys;
        createSchema(db);
        if (StoreSchema.readMeta(db, "store_id") == null) StoreSchema.writeMeta(db, "store_id", java.util.UUID.randomUUID().toString());
        storeId = StoreSchema.readMeta(db, "store_id");
        String revision = StoreSchema.readMeta(db, "revision");
        commitmentsHash = revision == null ? "0" : revision;
    }

    public static void createSchema(SQLiteDatabase db) {
        StoreSchema.createMeta(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS definitions (id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT NOT NULL UNIQUE, payload TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS settlements (id INTEGER PRIMARY KEY AUTOINCREMENT, definition_id INTEGER NOT NULL, lookup TEXT NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS commitment_deletions (id_digest TEXT PRIMARY KEY, payload TEXT NOT NULL)");
    }

    /** The lookup digest of a commitment id. */
    public String keyFor(String id) {
        return keys.digest("definition", id);
    }

    /** The definitions row of commitment id, or null when there is none. */
    public Lookup lookup(String id, boolean strict) {
        try (Cursor cursor = db.query("definitions", new String[]{"id", "lookup", "payload"}, "lookup=?", new String[]{keyFor(id)}, null, null, null)) {
            return cursor.moveToFirst() ? readRow(cursor, strict) : null;
        }
    }

    public String encrypt(String payload) {
        return cipher.encrypt(payload, "definition");
    }

    /**
     * The definitions row at the cursor (id, lookup, payload) with its decrypted JSON; the JSON
     * must name the id its lookup was made from.
     */
    public Lookup readRow(Cursor cursor, boolean strict) {
        try {
            JSONObject json = new JSONObject(cipher.decrypt(cursor.getString(2), "definition"));
            if (strict && !cursor.getString(1).equals(keyFor(json.getString("id")))) {
                throw new IllegalStateException("commitment identity does not match payload");
            }
            return new Lookup(cursor.getLong(0), json);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid commitment payload", e);
        }
    }

    public void notifyChanged() {
        long revision = Long.parseLong(commitmentsHash) + 1;
        StoreSchema.writeMeta(db, "revision", Long.toString(revision));
        commitmentsHash = Long.toString(revision);
    }
}
