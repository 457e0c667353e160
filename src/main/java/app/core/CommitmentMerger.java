/*
 * Merges one incoming commitment record into the store held by EditorHolder: a tombstoned id is
 * skipped unless replace is set, a new id is inserted, and an existing one only takes a higher
 * version. Afterwards the staged settlement events stored for the same ordinal are decrypted,
 * checked and applied in order through DayFlagApplier, and DisplayOptions counts additions and
 * notes any change.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Merges an incoming commitment and its tombstone state into the store, then replays every authenticated staged settlement event. */

    public final class CommitmentMerger {
        public final EditorHolder store;
        public final boolean replace;
        public final EventStore db;
        public final DisplayOptions stats;

        public CommitmentMerger(EditorHolder store, boolean replace,
                         EventStore db, DisplayOptions stats) {
            this.store = store;
            this.replace = replace;
            this.db = db;
            this.stats = stats;
        }

        public final void mergeRecord(long ordinal, CalendarConverter incoming) throws JSONException {
            // A one-element array so DayFlagApplier, given the same array, can also mark the merge
            // as having changed the store.
            boolean[] dirty = {false};
            String id = incoming.id;
            StoreSchema.requireKey(id);
            CommitmentDeepLink existingEntry = this.store.getEditor().find(id, false);
            CalendarConverter existing = existingEntry == null ? null : (CalendarConverter) existingEntry.commitmentId;
            boolean replace = this.replace;
            if (existing == null) {
                StoreSchema.requireKey(id);
                DataSource editor = this.store.getEditor();
                // A deleted: meta row is a tombstone for this id; without replace the record is
                // left out entirely and no stats change.
                if (StoreSchema.readMeta(editor.db, "deleted:" + editor.keyFor(id)) != null && !replace) return;
            }
            if (replace) {
                StoreSchema.requireKey(id);
                DataSource editor = this.store.getEditor();
                SQLiteDatabase database = editor.db;
                // With replace, the tombstone is removed whether or not the record exists; only an
                // actually deleted row counts as a change.
                if (database.delete("store_meta", "key=?", new String[]{"deleted:" + editor.keyFor(id)}) != 0) {
                    editor.notifyChanged();
                    dirty[0] = true;
                }
            }
            boolean added = existing == null;
            if (existing == null) {
                this.store.getEditor().putRecord(incoming);
                dirty[0] = true;
                StoreSchema.requireKey(id);
                CommitmentDeepLink current = this.store.getEditor().find(id, false);
                // Re-read after insertion so the code below works with the record as the store
                // holds it.
                existing = current == null ? null : (CalendarConverter) current.commitmentId;
            } else if (existing.period != 0
                    && incoming.period != 0
                    && incoming.version > existing.version) {
                // only the version is taken from the incoming record
                Map occurrences = existing.overrides;
                // More than 20000 occurrence amounts aborts the merge with
                // IllegalArgumentException before this branch writes anything.
                if (occurrences.size() > 20000) {
                    throw new IllegalArgumentException("too many occurrence amounts");
                }
                existing = existing.copy(existing.active, existing.title,
                        !occurrences.isEmpty() ? Collections.unmodifiableMap(new TreeMap<>(occurrences))
                                : Collections.EMPTY_MAP);
                existing.version = incoming.version;
                this.store.getEditor().putRecord(existing);
                dirty[0] = true;
            }
            if (existing.period != 0) {
                DayFlagApplier flags = new DayFlagApplier(incoming, existing, added, this.store, dirty);
                EventStore eventStore = this.db;
                // Events are read in ordinal order, so later staged settlements are applied after
                // earlier ones.
                Cursor lookup = eventStore.db.query(
                        "commitment_events", new String[]{"event_digest", "payload"},
                        "commitment_ordinal=?", new String[]{Long.toString(ordinal)},
                        null, null, "ordinal ASC");
                try {
                    while (lookup.moveToNext()) {
                        String eventDigest = lookup.getString(0);
                        JSONObject e = new JSONObject(eventStore.cipher.decrypt(lookup.getString(1),
                                UiFactory.contextFor(ordinal, eventDigest)));
                        long date = CalendarConverter.parseDate(e.get("date"));
                        Object settled = e.get("settled");
                        // Each event needs a positive date, a Boolean settled flag and a digest of
                        // the text event, ordinal and date on separate lines, e.g. ordinal 7 and
                        // date 12345 give "event\n7\n12345"; any mismatch throws and stops the
                        // merge.
                        if (date <= 0 || !(settled instanceof Boolean)
                                || !eventDigest.equals(eventStore.digest("event\n" + ordinal + "\n" + date)))
                            throw new IllegalArgumentException("invalid staged settlement");
                        flags.apply(date, (Boolean) settled);
                    }
                } finally {
                    lookup.close();
                }
            }
            // incrementExact throws ArithmeticException instead of wrapping past
            // Integer.MAX_VALUE.
            if (added) this.stats.spacing = Math.incrementExact(this.stats.spacing);
            if (dirty[0]) this.stats.showHeader = true;
        }
    }
