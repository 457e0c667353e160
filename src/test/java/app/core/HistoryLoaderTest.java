/*
 * The history's direction and date-range filter: both ends of the range count, compared by the
 * day in the chosen calendar (a gap ending late on the last day is kept), and a deposit filter
 * drops withdrawals. Ledger entries (EntryFilterVisitor) and cash gaps (matchesFilter) keep the
 * same days.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryLoaderTest {
    static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    // 1403/1/31 to 1403/2/1: 19 and 20 April 2024.
    static RenderRequest range(int direction) {
        return TimelineTest.request(true, new ProgressReporter(direction, 4,
                new JalaliDate(1403, 1, 31), new JalaliDate(1403, 2, 1)));
    }

    static BalanceSnapshot gap(long toDate, long amount) {
        return new BalanceSnapshot("Mellat", "1", toDate - 1000L, toDate, amount, 1);
    }

    @Test
    public void cashGapsKeepBothEndDays() {
        assertFalse(HistoryLoader.matchesFilter(gap(at(4, 18, 12), 100), range(0)));
        assertTrue(HistoryLoader.matchesFilter(gap(at(4, 19, 0), 100), range(0)));
        assertTrue(HistoryLoader.matchesFilter(gap(at(4, 20, 23), 100), range(0)));
        assertFalse(HistoryLoader.matchesFilter(gap(at(4, 21, 1), 100), range(0)));
        assertFalse(HistoryLoader.matchesFilter(gap(at(4, 20, 12), -100), range(1)));
    }

    @Test
    public void ledgerEntriesInTheRangeAreBatched() throws Exception {
        ArrayList batch = new ArrayList();
        EntryFilterVisitor visitor = new EntryFilterVisitor(null, range(0), null, null, batch, 100, null, null);
        for (int day = 18; day <= 21; day++)
            visitor.accept(new LedgerEntry("Mellat", "1", at(4, day, 12), -day, null, "s", "t" + day));
        assertEquals(2, batch.size());
        assertEquals(-19L, ((LedgerEntry) batch.get(0)).amount);
        assertEquals(-20L, ((LedgerEntry) batch.get(1)).amount);
    }
}
