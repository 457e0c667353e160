/*
 * Restored transactions merge into the store by identity: a new one is stored under the next
 * ordinal, one already stored is not added again, and one whose stored twin keeps a Pasargad account
 * with trailing whitespace is matched after normalization with its merge-key rename recorded.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionApplierTest {
    @Test public void onlyNewTransactionsAreAddedAndRenamesRecorded() {
        Scanner scanner = new Scanner(SQLiteDatabase.create(null), ScannerTest.cipher(1));
        scanner.emit(0L, new LedgerEntry("Pasargad", "12.345.678901.1 ", 1000L, 5L, null, null, null));
        long[] ordinal = {scanner.begin()};
        long[] applied = {0L};
        LinkedHashMap renames = new LinkedHashMap();
        TransactionApplier applier = new TransactionApplier(new LocalContextDb(scanner), ordinal, applied,
                new LinkedHashMap(), new HashSet(), renames, new HashSet());
        applier.accept(new LedgerEntry("Pasargad", "12.345.678901.1", 1000L, 5L, null, null, null));
        applier.accept(new LedgerEntry("Mellat", "1234", 2000L, 7L, null, null, null));
        applier.accept(new LedgerEntry("Mellat", "1234", 2000L, 7L, null, null, null));
        assertEquals(1L, applied[0]);
        assertEquals(2L, ordinal[0]);
        assertEquals("e:Pasargad|12.345.678901.1 |1000|5", renames.get("e:Pasargad|12.345.678901.1|1000|5"));
    }
}
