/*
 * The history timeline buckets each transfer under the year, month and day of the calendar the
 * region setting picks: 19 and 20 April 2024 are the last day of Farvardin and the first of
 * Ordibehesht 1403 in Jalali, but one month in Gregorian.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Millis of noon on the given day in the default time zone, with the month 1-based. clear()
     * resets every field first, so seconds and milliseconds are zero.
     */
    static long noon(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis();
    }

    static RenderRequest request(boolean jalali, ProgressReporter window) {
        return new RenderRequest(jalali, new LinkedHashSet(), new LinkedHashSet(), window, "",
                new ArrayList(), Collections.emptySet());
    }

    static Timeline timeline(boolean jalali) throws Exception {
        // Two transfers a day apart: -5000 on 19 April and +7000 on 20 April.
        Timeline t = new Timeline(RuntimeEnvironment.getApplication(), request(jalali, ProgressReporter.EMPTY), null);
        t.addTransfer(new LedgerEntry("Mellat", "1", noon(2024, 4, 19), -5000L, null, "s", "a"));
        t.addTransfer(new LedgerEntry("Mellat", "1", noon(2024, 4, 20), 7000L, null, "s", "b"));
        return t;
    }

    static DayBucket day(Timeline t, int year, int month, int day) {
        // Walks year, then month, then day through raw maps, hence the casts. The result is null
        // when the month has no bucket.
        SortedBucket m = (SortedBucket) ((IndexBucket) t.years.get(year)).sorted.get(month);
        return m == null ? null : (DayBucket) m.sortedEntries.get(day);
    }

    @Test
    public void jalaliMonthEndSplitsTheDays() throws Exception {
        Timeline t = timeline(true);
        // 19 April 2024 files under Jalali 1403/1/31 and 20 April under 1403/2/1, so each day
        // holds one transfer.
        assertEquals(BigInteger.valueOf(-5000), day(t, 1403, 1, 31).totals.negativeSum);
        assertEquals(BigInteger.valueOf(7000), day(t, 1403, 2, 1).totals.positiveSum);
        // The overall totals count both transfers, whichever bucket each went to.
        assertEquals(2, t.allTotals.count);
    }

    @Test
    public void gregorianKeepsBothDaysInApril() throws Exception {
        Timeline t = timeline(false);
        assertEquals(BigInteger.valueOf(-5000), day(t, 2024, 4, 19).totals.negativeSum);
        assertEquals(BigInteger.valueOf(7000), day(t, 2024, 4, 20).totals.positiveSum);
        // In Gregorian mode no Jalali year bucket is created.
        assertNull(t.years.get(1403));
    }
}
