/*
 * Residual spans: between two balances of one account, the change that its transactions do not
 * explain, with the number of movements; explained spans and other accounts' entries stay apart.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class BalanceSnapshotTest {
    static LedgerEntry entry(String account, long date, long amount, Long balance) {
        return new LedgerEntry("Mellat", account, date, amount, balance, null, null);
    }

    @Test
    public void spanHoldsTheUnexplainedChange() {
        ArrayList<BalanceSnapshot> spans = BalanceSnapshot.mergeSorted(new ArrayList<>(Arrays.asList(
                entry("1", 30, 500, 1400L), entry("1", 10, 0, 1000L), entry("2", 15, 900, 5000L),
                entry("1", 20, -200, null), entry("1", 40, -400, 1000L))));
        assertEquals(1, spans.size());
        BalanceSnapshot span = spans.get(0);
        assertEquals("1", span.account);
        assertEquals(10, span.fromDate);
        assertEquals(30, span.toDate);
        assertEquals(100, span.amount);
        assertEquals(2, span.movements);
    }
}
