/*
 * Gathers entry labels into a shared set through write. readValue then removes from an EntryStore
 * each entry found under a collected key with index 5, and returns true if any was removed.
 */
package app.core;

import java.util.HashSet;

public final class KeyCollector implements Sink, JsonValueReader {
    public final HashSet keys;
    public KeyCollector(HashSet keys) { this.keys = keys; }
    @Override public void write(TaggedEntry entry) { keys.add(entry.label); }
    @Override public Object readValue(EntryStore entries) {
        boolean removed = false;
        for (Object key : keys) {
            ContextHelper.checkLabel((String) key);
            TaggedEntry entry = entries.find((String) key, 5);
            if (entry != null) {
                entries.remove(entry);
                removed = true;
            }
        }
        return removed;
    }
}
