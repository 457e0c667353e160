/*
 * Tests how HistoryRowInserter writes balance spans and ledger entries into a HistoryStore and how
 * HistoryCsvReader pages them back. The reader runs queryNext page by page; for each row the test
 * hands the key back with addRow and decrypts the payload with additional data built from kind,
 * date, ordinal and the column-1 value. Rows must come out ordered by date, then kind, then
 * ordinal, and a span whose dates run backward throws before anything is written.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryCsvReaderTest {
    @Test
    public void insertedRowsPageBackInDateKindOrdinalOrder() throws Exception {
        byte[] key = new byte[32];
        HistoryStore store = new HistoryStore(SQLiteDatabase.create(null), new FrameCipher(key.clone()), new CipherKeys(key));
        HistoryRowInserter inserter = new HistoryRowInserter(store, new long[]{0});
        inserter.handle(new BalanceSnapshot("Mellat", "1", 50, 200, -65, 2));
        inserter.accept(new LedgerEntry("Mellat", "1", 100, -10, 990L, null, null));
        inserter.handle(new BalanceSnapshot("Mellat", null, 20, 100, 7, 0));
        ArrayList<String> rows = new ArrayList<>();
        try (HistoryCsvReader reader = new HistoryCsvReader(store.database)) {
            while (reader.queryNext()) {
                Cursor c = reader.cursor;
                while (c.moveToNext()) {
                    int kind = c.getInt(0);
                    long date = c.getLong(2), ordinal = c.getLong(3);
                    // Each key read is handed back so the reader can refuse one that is not after
                    // the previous.
                    reader.addRow(date, kind, ordinal);
                    String plain = store.crypto.decrypt(c.getString(4), HistoryStore.payloadAad(kind, date, ordinal, c.getString(1)));
                    // Kind 0 rows hold one JSON object for a span; other rows hold an array whose
                    // first element carries the amount.
                    rows.add(kind == 0 ? new JSONObject(plain).getLong("amount") + "" : new JSONArray(plain).getJSONObject(0).getLong("amount") + "");
                }
            }
            // A key not after the last one read is refused.
            assertThrows(Exception.class, () -> reader.addRow(200, 0, 0));
        }
        // Spans are keyed by their end date: the span ending at 100 (kind 0) ties on date with the
        // entry dated 100 (kind 1) and sorts first, then the span ending at 200 follows, giving 7,
        // -10, -65.
        assertEquals(java.util.Arrays.asList("7", "-10", "-65"), rows);
    }

    @Test
    public void spanWithDatesOutOfOrderIsRefused() throws Exception {
        byte[] key = new byte[32];
        HistoryStore store = new HistoryStore(SQLiteDatabase.create(null), new FrameCipher(key.clone()), new CipherKeys(key));
        HistoryRowInserter inserter = new HistoryRowInserter(store, new long[]{0});
        // fromDate 300 lies after toDate 200, so handle throws and the store stays empty.
        assertThrows(IllegalArgumentException.class, () -> inserter.handle(new BalanceSnapshot("Mellat", "1", 300, 200, 5, 1)));
        try (HistoryCsvReader reader = new HistoryCsvReader(store.database)) {
            assertFalse(reader.queryNext());
        }
    }
}
