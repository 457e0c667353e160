/*
 * Wraps a caller-owned ArrayList, which accept and onTimestamp fill. decrypt streams the items to
 * a Scanner with consecutive sequence numbers. readValue gathers metadata keys for each entry, its
 * category and its commitment, then records in each key's JSON which of slot levels 1 to 5 are
 * set. Both decrypt and readValue cast every item to LedgerEntry, so they need a list filled only
 * through accept.
 */
package app.core;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryCollector implements JsonValueReader, LongListener, PayloadDecryptor, JsonSink {
    public final ArrayList items;

    public EntryCollector(ArrayList list) {
        this.items = list;
    }
    @Override public Object decrypt(Scanner session) {
        long sequence;
        sequence = session.begin();
        ArrayList copy = items;
        int size = copy.size();
        for (int index = 0; index < size; index++) {
            session.emit(sequence, (LedgerEntry) copy.get(index));
            // After Long.MAX_VALUE the sequence continues at -1 rather than at Long.MIN_VALUE.
            sequence = sequence == Long.MAX_VALUE ? -1L : sequence + 1L;
        }
        // flush runs after the loop even when the list is empty.
        session.flush();
        return null;
    }
    @Override public Object readValue(EntryStore stores) throws JSONException {
        // Keys can repeat across entries; a repeated key is just processed and saved again.
        ArrayList<String> keys = new ArrayList();
        for (Object item : items) {
            LedgerEntry entry = (LedgerEntry) item;
            keys.add(BalanceStore.entryKey(entry));
            String category = entry.category;
            String commitment = entry.commitment;
            if (category != null) keys.add("c:".concat(category));
            if (commitment != null && commitment.startsWith("e2:")) {
                // 58 is the ':' character, searched from index 3: for "e2:abc:a:1" it is found at
                // 6, giving "s:abc"; requiring an index above 3 skips an empty segment such as
                // "e2::x".
                int commitmentIndex = commitment.indexOf(58, 3);
                if (commitmentIndex > 3) keys.add("s:" + commitment.substring(3, commitmentIndex));
            }
        }
        for (String key : keys) {
            JSONObject metadata = ContextHelper.readJson(stores, key);
            boolean changed = false;
            // Each key's JSON is written back only if at least one of the five slots is non-null.
            for (int level = 1; level <= 5; level++) {
                if (stores.find(key, level) != null) {
                    metadata = ContextHelper.addLevel(metadata, level);
                    changed = true;
                }
            }
            if (changed) ContextHelper.saveJson(stores, key, metadata);
        }
        return null;
    }
    @Override public void onTimestamp(long instance) {
        items.add(instance);
    }
    @Override public void accept(LedgerEntry instance) {
        items.add(instance);
    }
}
