/*
 * Answers note and tag lookups from the metadata table. `open` recovers storage under the CashLock
 * class monitor and checks that the database owner matches the stored token before it wraps the
 * database in an `EntryStore`. Every read first calls `ensureOpen`. When no owner is recorded the
 * session is disabled, and reads return empty results without querying. The batch methods split
 * the labels into de-duplicated chunks and run one parameterised IN query per chunk. `close`
 * releases the store handle and then the helper.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class MetadataLookup implements AutoCloseable {
    public final MetadataDatabase helper;
    public final EntryStore store;
    /**
     * True only when the database holds an owner value. When false, every read returns null or an
     * empty collection without touching the store.
     */
    public final boolean enabled;
    /**
     * Set only by close and never reset. `ensureOpen` checks it at the start of each read and
     * again before each batch query.
     */
    public boolean closed;

    public MetadataLookup(MetadataDatabase helper, EntryStore store, boolean enabled) {
        this.helper = helper;
        this.store = store;
        this.enabled = enabled;
    }

    public static MetadataLookup open(Context context) {
        if (context == null) throw new NullPointerException("context");
        // The recovery, the ownership check and the opening all run under one monitor, so other
        // code that locks on CashLock.class cannot run between them.
        synchronized (CashLock.class) {
            UiFactory.runInTransaction(context, 0, false, true, new RecordStore(5));
            Context appContext = UiFactory.storageContext(context);
            SharedPreferences prefs = appContext.getSharedPreferences("balance_data", Context.MODE_PRIVATE);
            MetadataDatabase helper = new MetadataDatabase(appContext, 2);
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();
                String owner = StoreSchema.readMeta(db, "owner");
                String storeToken = prefs.getString("metadata_store_token", null);
                // A missing owner or a missing token is accepted. Only two present but different
                // values are refused.
                if (owner != null && storeToken != null && !owner.equals(storeToken)) {
                    throw new IllegalStateException("metadata store ownership unavailable");
                }
                return new MetadataLookup(
                        helper,
                        new EntryStore(db, owner),
                        owner != null);
            } catch (Throwable throwable) {
                // Any failure, including the ownership refusal, closes the database and helper
                // before rethrowing, so a failed open leaves nothing open.
                if (db != null && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception ignored) {
                    }
                }
                helper.close();
                throw throwable;
            }
        }
    }

    public void ensureOpen() {
        if (closed) throw new IllegalStateException("metadata lookup session is closed");
    }

    @Override
    public void close() {
        // The helper is captured before the closed check and released in the finally block, so it
        // is closed even if closing the store handle throws.
        MetadataDatabase currentHelper = helper;
        // A second close returns here, so close is idempotent.
        if (closed) return;
        closed = true;
        try {
            StoreHandle handle = store.handle;
            if (handle != null) {
                handle.close();
            }
        } finally {
            currentHelper.close();
        }
    }

    public String note(String label, int kind) {
        UiFactory.checkKind(kind);
        UiFactory.checkLabel(label);
        ensureOpen();
        // A disabled session answers null, the same as a label with no entry.
        if (!enabled) return null;
        TaggedEntry entry = store.find(label, kind);
        return entry == null ? null : entry.note;
    }

    public LinkedHashMap noteBatch(int kind, Collection<String> labels) {
        UiFactory.checkKind(kind);
        ensureOpen();
        LinkedHashMap notes = new LinkedHashMap<>();
        if (!enabled) return notes;
        // With no non-null labels there are no chunks, so nothing is queried and the map stays
        // empty.
        for (List<String> ids : batchIds(labels)) {
            String[] args = new String[ids.size() + 1];
            args[0] = Integer.toString(kind);
            StringBuilder placeholders = new StringBuilder();
            // For three labels the arguments are kind plus three lookup keys and the clause is
            // "kind=? AND lookup IN (?,?,?)". Labels are checked chunk by chunk, so an invalid
            // label in a later chunk throws after earlier chunks were queried.
            for (int i = 0; i < ids.size(); i++) {
                UiFactory.checkLabel(ids.get(i));
                args[i + 1] = store.lookupKey(ids.get(i), kind);
                if (i > 0) placeholders.append(',');
                placeholders.append('?');
            }
            // Checked again per chunk, so a close between chunks stops the next query.
            ensureOpen();
            Cursor cursor = store.db.query(
                    "metadata", new String[]{"id", "kind", "lookup", "payload"},
                    "kind=? AND lookup IN (" + placeholders + ")", args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    TaggedEntry entry = store.read(cursor);
                    // The map key is the label decoded from the row, not the input string. Rows
                    // without a note are left out, so absent labels and null notes look the same.
                    if (entry.note != null) notes.put(entry.label, entry.note);
                }
            } finally {
                cursor.close();
            }
        }
        return notes;
    }

    public ArrayList<String> tags(String label) {
        UiFactory.checkLabel(label);
        ensureOpen();
        if (!enabled) return new ArrayList<>();
        // Tags always live under kind 4, so no kind argument is taken.
        TaggedEntry entry = store.find(label, 4);
        return entry == null ? new ArrayList<>() : new ArrayList<>(entry.tags);
    }

    public LinkedHashMap tagsBatch(ArrayList<String> labels) {
        ensureOpen();
        LinkedHashMap tags = new LinkedHashMap<>();
        if (!enabled) return tags;
        for (List<String> ids : batchIds(labels)) {
            String[] args = new String[ids.size() + 1];
            args[0] = Integer.toString(4);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                UiFactory.checkLabel(ids.get(i));
                args[i + 1] = store.lookupKey(ids.get(i), 4);
                if (i > 0) placeholders.append(',');
                placeholders.append('?');
            }
            ensureOpen();
            Cursor cursor = store.db.query(
                    "metadata", new String[]{"id", "kind", "lookup", "payload"},
                    "kind=? AND lookup IN (" + placeholders + ")", args, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    TaggedEntry entry = store.read(cursor);
                    // Unlike noteBatch, every matching row is kept even when its tag list is
                    // empty. The list is copied so callers do not share the entry's own list.
                    tags.put(entry.label, new ArrayList<>(entry.tags));
                }
            } finally {
                cursor.close();
            }
        }
        return tags;
    }

    public static ArrayList<List<String>> batchIds(Collection<String> labels) {
        // Keeps the first occurrence of each label in input order and drops nulls. A null
        // collection gives no chunks.
        ArrayList<String> unique = new ArrayList<>();
        if (labels != null) {
            HashSet<String> seen = new HashSet<>();
            for (String label : labels) {
                if (label != null && seen.add(label)) unique.add(label);
            }
        }
        int chunkSize = 256;
        ArrayList<List<String>> chunks = new ArrayList<>();
        // The chunks are subList views of `unique`. For 600 unique labels they hold 256, 256 and
        // 88 labels.
        for (int offset = 0; offset < unique.size(); offset += chunkSize) {
            chunks.add(unique.subList(offset, Math.min(unique.size(), offset + chunkSize)));
        }
        return chunks;
    }
}
