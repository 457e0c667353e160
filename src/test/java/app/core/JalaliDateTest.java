/*
 * The Jalali/Gregorian conversion that dates and the calendar setting rest on.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JalaliDateTest {
    @Test
    public void gregorianToJalaliAroundNowruzAndLeapYear() {
        // The first day of Jalali year 1403: month 1, day 1.
        JalaliDate nowruz = JalaliDate.fromGregorian(2024, 3, 20);
        assertEquals(1403, nowruz.year);
        assertEquals(1, nowruz.month);
        assertEquals(1, nowruz.day);
        // 1403 is a leap year, so its twelfth month reaches day 30 instead of the year rolling
        // over.
        JalaliDate lastDay = JalaliDate.fromGregorian(2025, 3, 20);
        assertEquals(1403, lastDay.year);
        assertEquals(12, lastDay.month);
        assertEquals(30, lastDay.day);
        JalaliDate autumn = JalaliDate.fromGregorian(2024, 10, 22);
        assertEquals(1403, autumn.year);
        assertEquals(8, autumn.month);
        assertEquals(1, autumn.day);
    }

    @Test
    public void calendarTypeConvertsBackAndKnowsMonthLengths() {
        // Converting back returns the Gregorian year, month and day as an array, matching the
        // cases above.
        assertArrayEquals(new int[] {2025, 3, 20}, CalendarType.JALALI.convertToGregorian(1403, 12, 30));
        assertArrayEquals(new int[] {2024, 10, 22}, CalendarType.JALALI.convertToGregorian(1403, 8, 1));
        assertEquals(30, CalendarType.JALALI.daysInMonth(1403, 12));
        // 1402 is not a leap year, so its last month has 29 days.
        assertEquals(29, CalendarType.JALALI.daysInMonth(1402, 12));
        assertEquals(29, CalendarType.GREGORIAN.daysInMonth(2024, 2));
        // 1900 is divisible by 100 but not by 400, so it is no Gregorian leap year and February
        // has 28 days.
        assertEquals(28, CalendarType.GREGORIAN.daysInMonth(1900, 2));
    }
}
