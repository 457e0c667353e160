/*
 * Tables and checks of the encrypted stores. Each store keeps its settings in store_meta (key,
 * value); readMeta and writeMeta read and write one of them. createSources makes the tables of a
 * source store and, on first use, its two keys wrapped by KeyVault, then marks the store ready.
 * The require methods check decrypted JSON strictly: exact key sets and values of the exact type.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.util.Arrays;

import org.json.JSONObject;

public final class StoreSchema {
    /** Read by position in SourceStore.readRecord. */
    public static final String[] SOURCE_COLUMNS = {"id", "physical_digest", "content_digest", "payload"};

    public static void createMeta(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS store_meta (key TEXT PRIMARY KEY, value TEXT)");
    }

    public static String readMeta(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query("store_meta", new String[]{"value"}, "key=?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void writeMeta(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict("store_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void createSources(SQLiteDatabase db) throws Exception {
        createMeta(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS sources (id INTEGER PRIMARY KEY, physical_digest TEXT NOT NULL, content_digest TEXT NOT NULL, payload TEXT NOT NULL)");
        if ("1".equals(readMeta(db, "ready"))) return;
        writeMeta(db, "index_key", KeyVault.wrap(newKey()));
        writeMeta(db, "row_key", KeyVault.wrap(newKey()));
        writeMeta(db, "revision", "1");
        writeMeta(db, "ready", "1");
    }

    /** A fresh random 32-byte key as Base64 text. */
    public static String newKey() {
        byte[] key = new byte[32];
        FrameCipher.random.nextBytes(key);
        String text = Base64.encodeToString(key, Base64.NO_WRAP);
        Arrays.fill(key, (byte) 0);
        return text;
    }

    /** A record id: not empty. */
    public static void requireKey(String id) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("invalid record id");
    }

    public static String requireText(String value, String name) throws Exception {
        if (value == null || value.isEmpty()) throw new Exception("missing " + name);
        return value;
    }

    public static void requireExactKeys(JSONObject json, String[] keys) throws Exception {
        if (json.length() != keys.length) throw new Exception("unexpected record fields");
        for (String key : keys) {
            if (!json.has(key)) throw new Exception("missing record field " + key);
        }
    }

    /** A String value, possibly empty. */
    public static String readText(JSONObject json, String key) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof String)) throw new Exception("invalid record field " + key);
        return (String) value;
    }

    public static String requireString(JSONObject json, String key) throws Exception {
        return requireText(readText(json, key), key);
    }

    public static long requireLong(JSONObject json, String key) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof Integer || value instanceof Long)) throw new Exception("invalid record field " + key);
        return ((Number) value).longValue();
    }

    public static int requireInt(JSONObject json, String key) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof Integer)) throw new Exception("invalid record field " + key);
        return (Integer) value;
    }
}
