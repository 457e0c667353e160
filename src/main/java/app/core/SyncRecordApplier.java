/*
 * Applies one synced or restored JSON record to the local EventStore. restore parses the record
 * and resolves which local key it maps to. Then, depending on direction and on whether a matching
 * local entry exists, it calls ContextHelper.applyInsert, applies tags or text to an existing
 * entry through applyTagged, or creates a new entry through runTask. Every writing path ORs its
 * Boolean result into the shared MergeStats.changed, so across many records that flag can only go
 * from false to true. All settings are fixed at construction, and restore is called once per
 * record string.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncRecordApplier implements BackupCallback {
    public final boolean skipCash;
    public final MergeStats changes;
    public final EventStore store;
    public final int accountId;
    public final int direction;
    public final Context context;
    public final boolean tagsEnabled;

    public SyncRecordApplier(
            boolean skipCash,
            EventStore store,
            int accountId,
            int direction,
            MergeStats changes,
            Context context,
            boolean tagsEnabled) {
        this.skipCash = skipCash;
        this.store = store;
        this.accountId = accountId;
        this.direction = direction;
        this.changes = changes;
        this.context = context;
        this.tagsEnabled = tagsEnabled;
    }

    @Override
    public final void restore(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        String sentKey = object.getString("key");
        // When skipCash is set, records whose sent key starts with "s:cash:" are dropped before
        // any store lookup.
        if (skipCash && sentKey.startsWith("s:cash:")) return;
        // A non-null result here wins as the storage key and also makes the record count as
        // equivalent below.
        String exactActiveKey = store.lookup(sentKey, true);
        String canonicalKey = KeyBuilder.normalizeRecord(sentKey);
        // A null status and a non-null status both matter later: non-null alone makes the entry
        // valid for deleting, and applyInsert gets true only when this is null.
        Boolean tombstone = store.statusFor(sentKey, accountId);
        String storageKey;
        if (exactActiveKey != null) {
            storageKey = exactActiveKey;
        } else {
            // Fallback order: the lookup with false on the sent key; only if that returns the sent
            // key itself, the canonical key is tried with true and then with false.
            storageKey = store.lookup(sentKey, false);
            if (storageKey.equals(sentKey)) {
                storageKey = store.lookup(canonicalKey, true);
                if (storageKey == null) {
                    storageKey = store.lookup(canonicalKey, false);
                }
            }
        }
        // Cash is checked again on the resolved key, since a non-cash sent key can resolve to a
        // cash storage key.
        if (!skipCash||!storageKey.startsWith("s:cash:")) {
            // Equivalent when an exact active match exists or when normalizing changed the key, so
            // a key that is already canonical with no active match is not equivalent.
            boolean equivalentEntry =
                    exactActiveKey != null ||
                            !canonicalKey.equals(sentKey);
            boolean validEntryForDeleting =
                    tombstone != null ||
                            equivalentEntry ||
                            store.hasEntry(storageKey, accountId);
            // The expected direction depends on equivalence: equivalent entries go to applyInsert
            // only under direction 3, others only under 2; for example an equivalent entry under
            // direction 2 falls through to the else branch.
            if (validEntryForDeleting && direction == (equivalentEntry?3:2)) {
                changes.changed |= ContextHelper.applyInsert(context, accountId, sentKey, storageKey, tombstone == null);
            } else {
                // Direction 1 only brings in records with no local match whose key resolved to a
                // different storage key.
                boolean missingIntoLocal = direction == 1 && !validEntryForDeleting && !storageKey.equals(sentKey);
                // Direction 0 applies when a match exists or the key resolved to itself; direction
                // 1 uses missingIntoLocal; any other direction changes nothing here.
                if (direction==0&&(validEntryForDeleting||storageKey.equals(sentKey))||missingIntoLocal){
                    if (tagsEnabled){
                        // With tags enabled the record must carry a "tags" array; if it is absent,
                        // getJSONArray throws and the JSONException leaves restore.
                        JSONArray tagArray = object.getJSONArray("tags");
                        ArrayList<String> tags = new ArrayList<>(tagArray.length());
                        int tagIndex = 0;
                        while (tagIndex < tagArray.length()) {
                            String item = tagArray.getString(tagIndex++);
                            tags.add(item);
                        }
                        if (validEntryForDeleting){
                            // An existing entry gets the tag list with null text, along with the
                            // status looked up earlier.
                            changes.changed |=ContextHelper.applyTagged(context, accountId, sentKey, null, tags, tombstone);
                        }else {
                            // A new entry clears its storage key first; if filterTags leaves
                            // nothing, runTask is skipped and changed keeps its earlier value.
                            boolean beforeChanged = changes.changed;
                            ContextHelper.checkLabel(storageKey);
                            ArrayList<String> entryLevels = ContextHelper.filterTags(tags);
                            changes.changed = beforeChanged | (!entryLevels.isEmpty()?
                                            ((Boolean) ContextHelper.runInTransaction(context,
                                                    4,
                                                    true,
                                                    true,
                                                    new TaskHandler(storageKey, entryLevels, 13))).booleanValue() : false);
                        }
                    }else if (validEntryForDeleting) {
                        // Without tags, an existing entry gets the record's text and a null tag
                        // list.
                        String text = object.getString("text");
                        boolean previous = changes.changed;
                        changes.changed = previous | ContextHelper.applyTagged(context, accountId, sentKey, text, null, tombstone);
                        return;
                    }else{
                        boolean previous = changes.changed;
                        String text = object.getString("text");
                        // Unlike the tag path, which passes 4 to runTask, this path resets state
                        // for the account first and passes accountId as runTask's second argument.
                        ContextHelper.checkKind(accountId);
                        ContextHelper.checkLabel(storageKey);
                        String normalized = ContextHelper.normalizeValue(text);
                        // A null result from normalizeText skips the task, so changed keeps its
                        // previous value.
                        changes.changed = previous | (normalized != null
                                ? ((Boolean) ContextHelper.runInTransaction(context,
                                        accountId,
                                        true,
                                        true,
                                        new ActionTask(accountId, storageKey, normalized))).booleanValue()
                                : false);
                    }
                }
            }
        }
    }
}
