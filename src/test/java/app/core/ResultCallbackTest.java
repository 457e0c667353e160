/*
 * Commitment schedules: a monthly step keeps the start's day clamped to each month's length in
 * the schedule's calendar, counts run through the given day, and a scan stops at the series' last
 * day and at its limit.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

public class ResultCallbackTest {
    static List<LocalDate> scan(ResultCallback schedule, int period, LocalDate from, LocalDate to, int limit) {
        ArrayList<LocalDate> dates = new ArrayList<>();
        schedule.scan(period, schedule.toEpochMillis(from), schedule.toEpochMillis(to),
                t -> dates.add(ResultCallback.toLocalDate(t, ZoneOffset.UTC)), limit);
        return dates;
    }

    @Test public void jalaliMonthlyKeepsDayClampedToMonth() {
        // 31 Shahrivar 1403; Mehr and Aban have 30 days, Farvardin 1404 has 31 again.
        ResultCallback schedule = new ResultCallback(CalendarType.JALALI, ZoneOffset.UTC, LocalDate.of(2024, 9, 21), null);
        List<LocalDate> dates = scan(schedule, 3, LocalDate.of(2024, 9, 1), LocalDate.of(2025, 4, 30), -1);
        assertEquals(LocalDate.of(2024, 10, 21), dates.get(1));
        assertEquals(LocalDate.of(2024, 11, 20), dates.get(2));
        assertEquals(LocalDate.of(2025, 4, 20), dates.get(7));
        // Counted through the day itself: the occurrence of 20 April counts from that day on.
        assertEquals(7, schedule.countThrough(LocalDate.of(2025, 4, 19), 3));
        assertEquals(8, schedule.countThrough(LocalDate.of(2025, 4, 20), 3));
    }

    @Test public void scanStopsAtEndDateAndLimit() {
        ResultCallback schedule = new ResultCallback(CalendarType.GREGORIAN, ZoneOffset.UTC, LocalDate.of(2024, 1, 31), LocalDate.of(2024, 4, 30));
        assertEquals(List.of(LocalDate.of(2024, 1, 31), LocalDate.of(2024, 2, 29), LocalDate.of(2024, 3, 31), LocalDate.of(2024, 4, 30)),
                scan(schedule, 3, LocalDate.of(2024, 1, 1), LocalDate.of(2025, 1, 1), -1));
        assertEquals(2, scan(schedule, 3, LocalDate.of(2024, 2, 1), LocalDate.of(2025, 1, 1), 2).size());
        assertEquals(4, schedule.countPeriods(schedule.startDate, 3));
    }
}
