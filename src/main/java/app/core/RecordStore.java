/*
 * One class serves several single-method interfaces, and kind chooses the behavior inside the
 * methods that switch on it. The reading methods page through an EntryStore with readPage(type,
 * offset). They gather TaggedEntry items and move offset to each page's timestamp until a page
 * reports itself inactive. The other methods count rows or load every row from a database handle
 * supplied by the caller. They close the cursor on both success and failure.
 */
package app.core;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class RecordStore implements CryptoStep, Resolver, JsonValueReader, Converter, JsonSink, PayloadDecryptor {
    public final int kind;

    public RecordStore(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(CipherKeys cipherKeys) {
        // Always returns null whatever the keys hold.
        boolean locked = CashLock.locked;
        return null;
    }

    @Override
    public final Object decrypt(Scanner scanner) {
        // Kind 9 falls through to the collecting code below; every other kind returns a record
        // count as a Long, or 0 when the scanner is null.
        switch (this.kind) {
            default: {
                return scanner == null ? Long.valueOf(0L) : Long.valueOf(DeviceIds.countRecords(scanner.database));
            }
            case 9: 
        }
        // For kind 9 a null scanner gives null rather than an empty list; otherwise entries are
        // gathered through an EntryCollector with a limit argument of 256.
        if (scanner == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        scanner.collect(256, new EntryCollector(arrayList));
        return arrayList;
    }

    @Override
    public final Object readValue(EntryStore entryStore) throws JSONException {
        // Paging starts at offset 0, and each later page is requested from the previous page's
        // timestamp.
        long offset = 0L;
        switch (this.kind) {
            default: {
                // The result is true when any updateRecord call reported a change. The
                // non-short-circuit | makes sure updateRecord still runs for every differing label
                // after a change has been seen.
                boolean[] changed = new boolean[]{false};
                do {
                    StorePage page = entryStore.readPage(0, offset);
                    for (TaggedEntry taggedEntry : (List<TaggedEntry>) page.entries) {
                        String normalized = KeyBuilder.normalizeRecord(taggedEntry.label);
                        // Labels already in normalized form are skipped, so only labels that
                        // differ are rewritten.
                        if (normalized.equals(taggedEntry.label)) continue;
                        changed[0] = UiFactory.moveEntry(entryStore, taggedEntry, normalized, false) | changed[0];
                    }
                    // A page with active false is the last one; its entries have already been
                    // handled before the loop stops.
                    if (!page.active) {
                        return changed[0];
                    }
                    offset = page.timestamp;
                } while (true);
            }
            case 5: {
                return null;
            }
            case 4: {
                // Kind 4 maps each label to a copy of its tags from page type 4. A repeated label
                // replaces the earlier value but keeps its first insertion position.
                Map<Object, Object> linkedHashMap = new LinkedHashMap<>();
                while (true) {
                    StorePage page = entryStore.readPage(4, offset);
                    for (TaggedEntry taggedEntry : (List<TaggedEntry>) page.entries) {
                        linkedHashMap.put(taggedEntry.label, new ArrayList<>(taggedEntry.tags));
                    }
                    if (!page.active) break;
                    offset = page.timestamp;
                }
                return linkedHashMap;
            }
            // Kind 3 falls through to the code after the switch, which maps each label to its note
            // from page type 1.
            case 3: 
        }
        Map<Object, Object> linkedHashMap = new LinkedHashMap<>();
        do {
            StorePage page = entryStore.readPage(1, offset);
            for (TaggedEntry taggedEntry : (List<TaggedEntry>) page.entries) {
                linkedHashMap.put(taggedEntry.label, taggedEntry.note);
            }
            if (!page.active) {
                return linkedHashMap;
            }
            offset = page.timestamp;
        } while (true);
    }

    @Override
    public final Object convert(SourceStore sourceStore) {
        // COUNT(*) always yields exactly one row, so moving to the first row and reading column 0
        // gives the count.
        Cursor cursor = sourceStore.database.rawQuery("SELECT COUNT(*) FROM sources", null);
        Long count;
        try {
            cursor.moveToFirst();
            count = cursor.getLong(0);
        }
        catch (Throwable throwable) {
            // On any failure the cursor is closed, a failure from close is attached as suppressed,
            // and the original throwable is rethrown.
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable closeError) {
                    throwable.addSuppressed(closeError);
                }
            }
            throw throwable;
        }
        cursor.close();
        return count;
    }

    @Override
    public final Object resolve(DataSource dataSource) {
        ArrayList arrayList = new ArrayList();
        // Rows come back in ascending id order, and each is turned into a value by dataSource.load
        // with false; the list keeps that order.
        Cursor cursor = dataSource.db.query("definitions", new String[]{"id", "lookup", "payload"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                arrayList.add(dataSource.readRow(cursor, false).value);
            }
        }
        catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable closeError) {
                    throwable.addSuppressed(closeError);
                }
            }
            throw throwable;
        }
        cursor.close();
        return arrayList;
    }

    @Override
    public final void accept(LedgerEntry ledgerEntry) {
        String[] ids = DeviceIds.ids;
    }
}
