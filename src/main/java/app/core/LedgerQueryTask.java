/*
 * Packs an int kind and an untyped payload into one object that serves four callback interfaces.
 * Each method casts payload to the type it needs and reads kind in its own way: as a delivery
 * code, an entry kind, a replay kind or a zero-based match index. A payload of the wrong type
 * fails with ClassCastException, and checked errors from the database work leave unchanged through
 * sneakyThrow.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LedgerQueryTask implements Resolver, JsonValueReader, Converter, PayloadDecryptor {
    public final int kind;
    public final Object payload;

    public LedgerQueryTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object decrypt(Scanner m) {
        JsonSink n = (JsonSink) payload;
        if (m != null) m.collect(kind, n);
        return null;
    }
    @Override
    public Object readValue(EntryStore store) {
        boolean changed = false;
        // The map is walked in insertion order, and |= does not short-circuit, so every qualifying
        // key is still inserted after changed is already true.
        for (Map.Entry<String, String> entry : ((LinkedHashMap<String, String>) payload).entrySet()) {
            UiFactory.checkLabel(entry.getKey());
            String category = UiFactory.normalizeValue(entry.getValue());
            // A key is added only when its value parses to a category and the store has no entry
            // for it under this kind, so existing entries are never overwritten.
            if (category != null && store.find(entry.getKey(), kind) == null) {
                changed |= store.put(kind, entry.getKey(), category, null);
            }
        }
        return changed;
    }
    @Override
    public Object convert(SourceStore source) {
        try {
            RecordWriter writer = (RecordWriter) this.payload;
            SQLiteDatabase db = source.database;
            try (Cursor transactions = db.query("transaction_observations", Dispatcher.observationColumns, null, null, null, null, "source_id ASC, id ASC");
                 Cursor balances = db.query("balance_observations", Dispatcher.observationColumns, null, null, null, null, "source_id ASC, id ASC")) {
                transactions.moveToFirst();
                balances.moveToFirst();
                Dispatcher.replaySources(source, kind, new ObservationTask(writer, transactions, source, balances, 3));
                // The replay must consume every row of both cursors, and a row left in either one
                // throws. Both cursors are closed before the exception leaves the block.
                if (transactions.isAfterLast() && balances.isAfterLast()) return null;
                throw new Exception("observation source is missing");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }
    @Override
    public Object resolve(DataSource source) {
        try {
            SettlementList list = (SettlementList) payload;
            long definitionId = list.version;
            try (Cursor cursor = source.db.query("settlements", new String[]{"id", "lookup", "payload"},
                    "definition_id=?", new String[]{Long.toString(definitionId)}, null, null, "id ASC")) {
                int index = 0;
                while (cursor.moveToNext()) {
                    SettlementRecord record = source.readSettlement(cursor, definitionId);
                    if (record.settled == list.cached) {
                        // With matching rows at ids 4, 7 and 9 and kind 1, the post-increment
                        // compares 0 and then 1, and returns the day read from id 7.
                        if (index++ == kind) return record.day;
                    }
                }
                // Reached when fewer than kind + 1 rows match, including when the definition has
                // no settlements at all.
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public LedgerQueryTask(Object payload, int kind) {
        this.payload = payload;
        this.kind = kind;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
