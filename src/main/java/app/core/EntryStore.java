/*
 * The notes and tags of one metadata database. Each row holds one label's entry of one kind: the
 * label, its note and its tags as JSON sealed by the handle's cipher, with the kind and lookup
 * digest as associated data. lookup is a keyed digest of kind and label, so labels never appear in
 * the clear and a row moved to another label or kind fails to open. label and source name the
 * store a page came from. With no owner there are no keys and no handle.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntryStore {
    public final SQLiteDatabase db;
    public final StoreHandle handle;
    /** The owner token. */
    public final String label;
    /** The database file. */
    public final String source;

    public EntryStore(SQLiteDatabase db, String owner) {
        this.db = db;
        this.label = owner;
        this.source = db.getPath();
        this.handle = owner == null ? null : StoreHandle.forOwner(owner);
    }

    public String lookupKey(String label, int kind) {
        return handle.lookup.digest("lookup", Integer.toString(kind), label);
    }

    public static String rowAad(int kind, String lookup) {
        return "metadata\n" + kind + "\n" + lookup;
    }

    public TaggedEntry find(String label, int kind) {
        try (Cursor cursor = db.query("metadata", new String[]{"id", "kind", "lookup", "payload"},
                "kind=? AND lookup=?", new String[]{Integer.toString(kind), lookupKey(label, kind)}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /** Reads the row at the cursor (id, kind, lookup, payload) and checks it belongs there. */
    public TaggedEntry read(Cursor cursor) {
        try {
            int kind = cursor.getInt(1);
            String lookup = cursor.getString(2);
            JSONObject json = new JSONObject(handle.cipher.decrypt(cursor.getString(3), rowAad(kind, lookup)));
            String label = json.getString("label");
            if (!lookup.equals(lookupKey(label, kind))) throw new IllegalStateException("metadata identity does not match payload");
            ArrayList<String> tags = new ArrayList<>();
            JSONArray array = json.getJSONArray("tags");
            for (int i = 0; i < array.length(); i++) tags.add(array.getString(i));
            return new TaggedEntry(cursor.getLong(0), kind, label, json.isNull("note") ? null : json.getString("note"), tags);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the entry of label and kind, replacing any there, and marks the kind in the label's
     * kinds (kind 0), by which a backup exports it; false when the same note and tags are there.
     */
    public boolean put(int kind, String label, String note, List tags) {
        TaggedEntry existing = find(label, kind);
        if (existing != null && java.util.Objects.equals(existing.note, note) && existing.tags.equals(tags == null ? new ArrayList() : tags)) return false;
        if (kind != 0) UiFactory.saveJson(this, label, UiFactory.addLevel(UiFactory.readJson(this, label), kind));
        String lookup = lookupKey(label, kind);
        JSONObject json = new JSONObject();
        try {
            json.put("label", label).put("note", note == null ? JSONObject.NULL : note)
                    .put("tags", new JSONArray(tags == null ? new ArrayList() : tags));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("lookup", lookup);
        values.put("payload", handle.cipher.encrypt(json.toString(), rowAad(kind, lookup)));
        db.insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    public boolean remove(TaggedEntry entry) {
        return db.delete("metadata", "id=?", new String[]{Long.toString(entry.begin)}) != 0;
    }

    /**
     * Up to 256 entries of kind (0 for every kind) with ids after offset, in id order. The page's
     * timestamp is the last id read, and it is active while a full page may have more after it.
     */
    public StorePage readPage(int kind, long offset) {
        ArrayList entries = new ArrayList();
        long last = offset;
        String selection = kind == 0 ? "id>?" : "id>? AND kind=?";
        String[] args = kind == 0 ? new String[]{Long.toString(offset)} : new String[]{Long.toString(offset), Integer.toString(kind)};
        try (Cursor cursor = db.query("metadata", new String[]{"id", "kind", "lookup", "payload"}, selection, args, null, null, "id ASC", "256")) {
            while (cursor.moveToNext()) {
                entries.add(read(cursor));
                last = cursor.getLong(0);
            }
        }
        return new StorePage(entries, last, entries.size() == 256, kind, label, source);
    }

    /** The number kept in store_meta under key, or def when there is none. */
    public long readLong(int key, long def) {
        String value = StoreSchema.readMeta(db, Integer.toString(key));
        return value == null ? def : Long.parseLong(value);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
