/*
 * Tests HistoryCursor over a timeline written by TimelineWriter, where each row carries a kind, a
 * date, a row key and a group id. After the rows are committed, firstPage and pageAt move from the
 * newest row to older ones and back within group d1. copy yields a second cursor on the same
 * backing file, which stays listed in openPaths until the last cursor closes and is then deleted.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryCursorTest {
    static String transfer(long date, long amount) {
        // Serialized the way stored transactions are, so a kind 1 row holds a one-entry list.
        return new String(CashLock.serialize(Collections.singletonList(new LedgerEntry("Mellat", "1", date, amount, null, null, null))), StandardCharsets.UTF_8);
    }

    @Test
    public void committedTimelinePagesNewestFirstAndOutlivesItsCopies() {
        TimelineWriter writer = HistoryCursor.open(RuntimeEnvironment.getApplication());
        // A kind 0 span summary in group d1 dated 100, older than the transfer at 150 in the same
        // group.
        writer.append(0, 100, TimelineWriter.rowKey(0, 0), "d1",
                "{\"version\":1,\"bank\":\"Mellat\",\"account\":null,\"fromDate\":50,\"toDate\":100,\"amount\":7,\"movements\":0}");
        writer.append(1, 150, TimelineWriter.rowKey(1, 0), "d1", transfer(150, -10));
        writer.append(1, 300, TimelineWriter.rowKey(1, 1), "d2", transfer(300, -20));
        // Committed as Timeline.snapshot does it.
        writer.statement.close();
        writer.database.setTransactionSuccessful();
        writer.database.endTransaction();
        HistoryCursor cursor = new HistoryCursor(writer.database, writer.source, writer.key, writer.state);
        java.io.File file = writer.source.primaryFile;

        // With page size 1 only the newest d1 row comes back, the transfer of -10 at 150.
        ItemRange first = cursor.firstPage("d1", 1);
        assertEquals(-10, ((RangeRecord) first.items.get(0)).range.amount);
        assertTrue(first.expanded);
        // Paging older from the first page's last key reaches the summary dated 100.
        ItemRange older = cursor.pageAt("d1", first.last, false, 5);
        assertEquals(7, ((RangeRecord) older.items.get(0)).summary.amount);
        assertFalse(older.expanded);
        // Paging newer from that page's first key returns to the transfer.
        ItemRange newer = cursor.pageAt("d1", older.first, true, 5);
        assertEquals(-10, ((RangeRecord) newer.items.get(0)).range.amount);

        HistoryCursor copy = cursor.copy();
        cursor.close();
        // The copy still reads group d2 after the original is closed, and the file is still listed
        // as open.
        assertEquals(1, copy.read("d2", 5).items.size());
        assertTrue(HistoryCursor.openPaths.contains(file.getPath()));
        copy.close();
        // Closing the last cursor deletes the file and removes its path from openPaths.
        assertFalse(file.exists());
        assertFalse(HistoryCursor.openPaths.contains(file.getPath()));
    }
}
