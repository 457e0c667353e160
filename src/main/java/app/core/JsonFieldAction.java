/*
 * Applies one settings field to an EntryStore: kind 4 merges a list into any existing entry,
 * while other kinds add defaultValue only when no entry exists. It then updates the key's metadata
 * and returns whether put reported a change.
 */
package app.core;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFieldAction implements JsonValueReader {
    public final List values;
    public final String key;
    public final String defaultValue;
    public final int kind;
    public final Boolean flag;
    public JsonFieldAction(int kind, String key, List values, String defaultValue, Boolean flag) {
        this.kind = kind;
        this.key = key;
        this.values = values;
        this.defaultValue = defaultValue;
        this.flag = flag;
    }
    @Override
    public final Object readValue(EntryStore w) throws JSONException {
        TaggedEntry existing = w.find(key, kind);
        JSONObject meta = UiFactory.readJson(w, key);
        boolean wasUserPresent = UiFactory.isMarked(meta, kind);
        // For non-list kinds, && short-circuits, so put is never called when an entry already
        // exists, and added is false.
        boolean added = kind == 4
                ? w.put(kind, key, null,
                        UiFactory.mergeLists(existing == null ? Collections.emptyList() : existing.tags, values))
                : existing == null && w.put(kind, key, defaultValue, null);
        meta = UiFactory.addLevel(meta, kind);
        // The marker is set only when flag is true, the entry was absent and the metadata had no
        // user mark; for kind 2 the key is "a2".
        if (flag != null && flag && existing == null && !wasUserPresent) {
            meta.put("a" + kind, true);
        }
        UiFactory.saveJson(w, key, meta);
        return added;
    }
}
