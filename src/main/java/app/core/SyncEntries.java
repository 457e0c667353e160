/*
 * Applies a map of key edits to an EntryStore, and collects restored account balances from backup
 * JSON. The shared entries map plays both roles. readValue reads it as from-key to to-key pairs
 * (kinds 1 and 2) or as key to raw value (any other kind), and returns a boxed Boolean that is
 * true when the store changed. restore fills the same map with key to AccountBalance.
 */
package app.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncEntries implements BackupCallback, JsonValueReader {
    public final int kind;
    public final LinkedHashMap entries;

    public SyncEntries(LinkedHashMap entries, int kind) {
        this.kind = kind;
        this.entries = entries;
    }

    @Override // app.core.JsonValueReader
    public Object readValue(EntryStore context) throws JSONException {
        switch (this.kind) {
            case 1:
                // Moves every entry type (1..5) from the old key to the new key; type 4 holds a list that is merged.
                boolean changed = false;
                for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
                    String fromKey = (String) entry.getKey();
                    String toKey = (String) entry.getValue();
                    UiFactory.checkLabel(fromKey);
                    UiFactory.checkLabel(toKey);
                    // Renaming a key onto itself is skipped, so an entry is never removed and then
                    // merged with itself.
                    if (!fromKey.equals(toKey)) {
                        for (int i = 1; i <= 5; i++) {
                            TaggedEntry source = context.find(fromKey, i);
                            if (source != null) {
                                // When fromKey lists type i among its kinds, the whole entry is
                                // moved; otherwise it is folded into whatever already sits under
                                // toKey.
                                if (UiFactory.hasKind(UiFactory.readJson(context, fromKey), i)) {
                                    changed |= UiFactory.moveEntry(context, source, toKey, false);
                                } else {
                                    TaggedEntry target = context.find(toKey, i);
                                    // A type 4 list is merged with any list already under toKey,
                                    // and an absent target counts as empty.
                                    if (i == 4) {
                                        List list = target == null ? Collections.EMPTY_LIST : target.tags;
                                        context.put(4, toKey, null, UiFactory.mergeLists(list, source.tags));
                                    } else if (target == null) {
                                        context.put(i, toKey, source.note, null);
                                    }
                                    context.remove(source);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                return changed;
            case 2:
                boolean moved = false;
                for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
                    String fromKey = (String) entry.getKey();
                    String toKey = (String) entry.getValue();
                    UiFactory.checkLabel(fromKey);
                    UiFactory.checkLabel(toKey);
                    if (!fromKey.equals(toKey)) {
                        for (int i = 1; i <= 5; i++) {
                            TaggedEntry source = context.find(fromKey, i);
                            if (source != null) {
                                // Unlike kind 1 there is no merging here, so the result reflects
                                // only what moveEntry reports.
                                moved |= UiFactory.moveEntry(context, source, toKey, false);
                            }
                        }
                    }
                }
                return moved;
            default:
                boolean updated = false;
                for (Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
                    String key = (String) entry.getKey();
                    UiFactory.checkLabel(key);
                    String value = UiFactory.normalizeValue((String) entry.getValue());
                    // A null from normalizeValue leaves the key untouched rather than clearing it.
                    if (value != null) {
                        TaggedEntry existing = context.find(key, 5);
                        // Writes only on a real change: a stored "5" and a new "5" leave updated
                        // false.
                        if (existing == null || !value.equals(existing.note)) {
                            context.put(5, key, value, null);
                            updated = true;
                        }
                    }
                }
                return updated;
        }
    }

    @Override // app.core.BackupCallback
    public void restore(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // getString and getLong throw JSONException on a missing field, so one bad record ends
        // this call before the map is touched.
        String key = KeyBuilder.normalizeKey(json.getString("key"));
        String name = json.getString("name");
        String account = KeyBuilder.normalizeAccount(name, (!json.has("account") || json.isNull("account")) ? null : json.getString("account"));
        long amount = json.getLong("amount");
        long date = json.getLong("date");
        AccountBalance accountBalance = new AccountBalance(name, amount, date, json.getString("sender"), account);
        // The strict comparison keeps the first balance on equal dates. Dates 100 then 100 keep
        // the first; 100 then 200 replace it.
        AccountBalance previous = (AccountBalance) this.entries.get(key);
        // Keep only the newest balance per key.
        if (previous == null || date > previous.timestamp) {
            this.entries.put(key, accountBalance);
        }
    }
}
