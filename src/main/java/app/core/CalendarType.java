/*
 * Supplies month lengths, supported year ranges and conversion to Gregorian dates for the two
 * calendars. The Jalali rules take the year-specific data from JalaliDate.getYearInfo.
 */
package app.core;

public enum CalendarType {
    JALALI,
    GREGORIAN;

    public final int daysInMonth(int year, int month) {
        int days = 31;
        if (this == JALALI) {
            if (month <= 6) {
                days = 31;
            } else if (month <= 11) {
                days = 30;
            } else {
                // Month 12 has 29 days when the first element of the year info is nonzero, and 30
                // otherwise.
                days = JalaliDate.getYearInfo(year)[0] != 0 ? 29 : 30;
            }
            return days;
        }
        if (month != 2) {
            if (month == 4 || month == 6 || month == 9 || month == 11) {
                days = 30;
            }
            return days;
        }
        // The Gregorian leap rule makes 2024 and 2000 give 29 days, but 1900 gives 28.
        int februaryDays = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
        return februaryDays;
    }

    public final boolean isSupportedYear(int year) {
        boolean supported;
        if (this == JALALI) {
            // Both ranges include their end years.
            if (year >= 1300 && year <= 1500) {
                supported = true;
                return supported;
            }
        } else if (year >= 1900 && year <= 2100) {
            supported = true;
            return supported;
        }
        supported = false;
        return supported;
    }

    public final int[] convertToGregorian(int year, int month, int day) {
        if (this == JALALI) {
            // For month 8, day 1 the offset is 7*31 - 1*1 + 0 = 216, which is six 31-day months
            // plus one 30-day month. For months 1 to 6, month/7 is 0, so no correction is
            // subtracted.
            int[] yearInfo = JalaliDate.getYearInfo(year);
            // Months 1-6 have 31 days and months 7-11 have 30, counted from the year's start day.
            return JalaliDate.fromJulianDay((long)(month - 1) * 31L + JalaliDate.toJulianDay(yearInfo[1], 3, yearInfo[2]) - (long)(month / 7) * (long)(month - 7) + (long)day - 1L);
        }
        // A Gregorian date needs no conversion and is returned unchanged in a new array.
        return new int[]{year, month, day};
    }
}
