/*
 * One open commitments database. definitions holds one sealed row per commitment, found by the
 * keyed digest of its id (lookup); settlements holds the settled dues of a definition;
 * commitment_deletions the tombstones of deleted ids; store_meta the store id and a revision that
 * notifyChanged advances, so a reader can tell (commitmentsHash) that commitments changed since it
 * started.
 */
package app.core;

import android.content.ContentValues;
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
     * The definitions row at the cursor (id, lookup, payload) with the record of its decrypted JSON; the JSON
     * must name the id its lookup was made from.
     */
    public Lookup readRow(Cursor cursor, boolean strict) {
        try {
            JSONObject json = new JSONObject(cipher.decrypt(cursor.getString(2), "definition"));
            if (strict && !cursor.getString(1).equals(keyFor(json.getString("id")))) {
                throw new IllegalStateException("commitment identity does not match payload");
            }
            CalendarConverter record = CalendarConverter.fromJson(json);
            // Its settled dues count as paid (DailyBalance): the settled days of a series, or the one due of a single commitment.
            record.skippedDates = settledDays(cursor.getLong(0));
            record.settled = !record.skippedDates.isEmpty();
            return new Lookup(cursor.getLong(0), record);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid commitment payload", e);
        }
    }

    /** The row id and record of commitment id, or null when it is not stored. */
    public CommitmentDeepLink find(String id, boolean strict) {
        Lookup row = lookup(id, strict);
        return row == null ? null : new CommitmentDeepLink(row.id, (CalendarConverter) row.value);
    }

    /** Stores record in place of any row with its id. */
    public void putRecord(CalendarConverter record) {
        try {
            ContentValues values = new ContentValues();
            values.put("lookup", keyFor(record.id));
            values.put("payload", encrypt(record.toJson().toString()));
            if (db.update("definitions", values, "lookup=?", new String[]{keyFor(record.id)}) == 0) {
                db.insertOrThrow("definitions", null, values);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid commitment", e);
        }
    }

    /** Stores record and advances the revision. */
    public void save(CalendarConverter record) {
        putRecord(record);
        notifyChanged();
    }

    /**
     * The definition of commitment id, with its row id as version, when it holds a settlement of
     * the due on day; null otherwise.
     */
    public Definition findDefinition(String id, Long day) {
        CommitmentDeepLink definition = find(id, true);
        return definition == null || findSettlement(definition.dueTime, day) == null ? null : new Definition(definition.dueTime);
    }

    /** Drops the tombstone of commitment id; true when there was one. */
    public boolean purge(String id) {
        return db.delete("commitment_deletions", "id_digest=?", new String[]{keys.digest("commitment_deletion", id)}) > 0;
    }

    /** The days of definition row definitionId whose dues are settled now. */
    public java.util.List settledDays(long definitionId) {
        java.util.ArrayList days = new java.util.ArrayList();
        try (Cursor cursor = db.query("settlements", new String[]{"id", "lookup", "payload"}, "definition_id=?", new String[]{Long.toString(definitionId)}, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                SettlementRecord settlement = readSettlement(cursor, definitionId);
                if (settlement.settled) days.add(settlement.day);
            }
        }
        return days;
    }

    /** The settlement at the cursor (id, lookup, payload) of definition row definitionId. */
    public SettlementRecord readSettlement(Cursor cursor, long definitionId) {
        try {
            JSONObject json = new JSONObject(cipher.decrypt(cursor.getString(2), "settlement\n" + definitionId));
            return new SettlementRecord(cursor.getLong(0), json.getLong("day"), json.getBoolean("settled"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid settlement payload", e);
        }
    }

    /** The settlement of the due on day of definition row definitionId, or null. */
    public SettlementRecord findSettlement(long definitionId, long day) {
        String lookup = keys.digest("settlement", Long.toString(definitionId), Long.toString(day));
        try (Cursor cursor = db.query("settlements", new String[]{"id", "lookup", "payload"}, "definition_id=? AND lookup=?", new String[]{Long.toString(definitionId), lookup}, null, null, null)) {
            return cursor.moveToFirst() ? readSettlement(cursor, definitionId) : null;
        }
    }

    /**
     * Up to 256 settlements of commitment id after row afterId whose settled flag is settled, the
     * last row read, and whether a full page stopped before more.
     */
    public EntryPage loadPage(String id, long afterId, boolean settled) {
        java.util.ArrayList page = new java.util.ArrayList();
        long last = Math.max(0L, afterId);
        CommitmentDeepLink definition = find(id, true);
        if (definition == null) return new EntryPage(page, last, false);
        try (Cursor cursor = db.query("settlements", new String[]{"id", "lookup", "payload"}, "definition_id=? AND id>?", new String[]{Long.toString(definition.dueTime), Long.toString(last)}, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                SettlementRecord record = readSettlement(cursor, definition.dueTime);
                if (record.settled == settled && page.size() == 256) return new EntryPage(page, last, true);
                last = record.rowId;
                if (record.settled == settled) page.add(record);
            }
        }
        return new EntryPage(page, last, false);
    }

    /** Records whether the due on day of commitment id is settled; false when it already was so. */
    public boolean recordSettlement(String id, long day, boolean settled) {
        CommitmentDeepLink definition = find(id, true);
        if (definition == null) throw new IllegalArgumentException("missing commitment");
        SettlementRecord prior = findSettlement(definition.dueTime, day);
        if (prior != null && prior.settled == settled) return false;
        try {
            ContentValues values = new ContentValues();
            values.put("definition_id", definition.dueTime);
            values.put("lookup", keys.digest("settlement", Long.toString(definition.dueTime), Long.toString(day)));
            values.put("payload", cipher.encrypt(new JSONObject().put("day", day).put("settled", settled).toString(), "settlement\n" + definition.dueTime));
            if (prior != null) db.update("settlements", values, "id=?", new String[]{Long.toString(prior.rowId)});
            else db.insertOrThrow("settlements", null, values);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid settlement", e);
        }
        notifyChanged();
        return true;
    }

    public void notifyChanged() {
        long revision = Long.parseLong(commitmentsHash) + 1;
        StoreSchema.writeMeta(db, "revision", Long.toString(revision));
        commitmentsHash = Long.toString(revision);
    }
}
