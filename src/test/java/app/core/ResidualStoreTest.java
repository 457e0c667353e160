/*
 * Tests ResidualStore, which takes ledger entries and scans out spans of balance change that the
 * entries' amounts do not explain. Entries go in through accept, scan hands each span to a
 * callback, and try-with-resources closes the store. The second test copies one row's encrypted
 * payload into another, and the scan then refuses it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResidualStoreTest {
    static LedgerEntry entry(String account, long date, long amount, Long balance) {
        return new LedgerEntry("Mellat", account, date, amount, balance, null, null);
    }

    @Test
    public void unexplainedBalanceChangesComeOutInDateOrder() {
        ArrayList<BalanceSnapshot> spans = new ArrayList<>();
        try (ResidualStore store = ResidualStore.open(RuntimeEnvironment.getApplication())) {
            store.accept(entry("2", 50, 0, 100L));
            store.accept(entry("1", 100, -10, 990L));
            store.accept(entry("1", 150, -5, null));
            store.accept(entry("1", 200, -20, 900L));
            store.accept(entry("2", 300, 0, 150L));
            // One span per run, so the spans come back through the merge of two runs.
            store.scan(spans::add, 1, null);
        }
        assertEquals(2, spans.size());
        BalanceSnapshot first = spans.get(0), second = spans.get(1);
        assertEquals("1", first.account);
        assertEquals(100, first.fromDate);
        assertEquals(200, first.toDate);
        // Account 1 falls from 990 to 900, which is 90; the entries after it explain -25, leaving
        // -65 from 100 to 200 over 2 movements.
        assertEquals(-65, first.amount);
        assertEquals(2, first.movements);
        assertEquals("2", second.account);
        // Account 2 goes from 100 to 150 with zero amounts, so all 50 is unexplained.
        assertEquals(50, second.amount);
    }

    @Test
    public void transactionMovedToAnotherRowIsRefused() {
        try (ResidualStore store = ResidualStore.open(RuntimeEnvironment.getApplication())) {
            store.accept(entry("1", 100, -10, 990L));
            store.accept(entry("1", 200, -20, 900L));
            SQLiteDatabase db = store.database;
            // Row ordinal 1 now holds ordinal 0's ciphertext, so its authentication fails when the
            // scan decrypts it.
            db.execSQL("UPDATE residual_transactions SET payload = (SELECT payload FROM residual_transactions WHERE ordinal = 0) WHERE ordinal = 1");
            assertThrows(AEADBadTagException.class, () -> store.scan(span -> { }, 256, null));
        }
    }
}
