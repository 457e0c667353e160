/*
 * The occurrence schedule of a commitment: its first date, its optional last date, the calendar
 * its months and years are counted in, and the zone its days start in. Occurrence i of a period
 * falls on the start date moved by i steps (1 daily, 2 weekly, 3 monthly, 4 yearly; 0 is one
 * occurrence on the start date). A monthly or yearly step keeps the start's day of month, clamped
 * to the month's length, so Jalali 31 Shahrivar gives 30 Mehr. Each occurrence is timed at the
 * start of its day.
 */
package app.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public final class ResultCallback {
    public final CalendarType type;
    public final ZoneId zone;
    public final LocalDate startDate;
    /** The last day an occurrence may fall on; null for an open-ended series. */
    public final LocalDate endDate;
    public final int[] startParts;

    public ResultCallback(CalendarType type, ZoneId zone, LocalDate startDate, LocalDate endDate) {
        this.type = type;
        this.zone = zone;
        this.startDate = startDate;
        this.endDate = endDate;
        if (type == CalendarType.JALALI) {
            JalaliDate jalali = JalaliDate.fromGregorian(startDate.getYear(), startDate.getMonthValue(), startDate.getDayOfMonth());
            this.startParts = new int[]{jalali.year, jalali.month, jalali.day};
        } else {
            this.startParts = new int[]{startDate.getYear(), startDate.getMonthValue(), startDate.getDayOfMonth()};
        }
    }

    public static ResultCallback create(CalendarConverter record, CalendarType type, ZoneId zone) {
        return new ResultCallback(type, zone, toLocalDate(record.start, zone), record.end == null ? null : toLocalDate(record.end, zone));
    }

    public static LocalDate toLocalDate(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }

    /** The Gregorian date of day in month of year, counted in type's calendar. */
    public static LocalDate dateOf(int year, int month, int day, CalendarType type) {
        int[] g = type.convertToGregorian(year, month, day);
        return LocalDate.of(g[0], g[1], g[2]);
    }

    public long toEpochMillis(LocalDate date) {
        return date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public LocalDate dateOfOccurrence(int period, long index) {
        switch (period) {
            case 0: return startDate;
            case 1: return startDate.plusDays(index);
            case 2: return startDate.plusWeeks(index);
            default: {
                long months = period == 3 ? index : index * 12L;
                long total = startParts[0] * 12L + (startParts[1] - 1) + months;
                int year = (int) Math.floorDiv(total, 12L);
                int month = (int) Math.floorMod(total, 12L) + 1;
                return dateOf(year, month, Math.min(startParts[2], type.daysInMonth(year, month)), type);
            }
        }
    }

    /** How many occurrences fall on or before day (and not after endDate). */
    public long countThrough(LocalDate day, int period) {
        LocalDate limit = endDate != null && endDate.isBefore(day) ? endDate : day;
        if (startDate.isAfter(limit)) return 0L;
        if (period == 0) return 1L;
        // A step moves at least 1, 7, 28 or 365 days, which bounds how many occurrences precede
        // limit; the first index after limit is found by bisection.
        long low = 1L;
        long high = ChronoUnit.DAYS.between(startDate, limit) / (period == 2 ? 7 : period == 3 ? 28 : period == 4 ? 365 : 1) + 1;
        while (low <= high) {
            long middle = (low + high) >>> 1;
            if (!dateOfOccurrence(period, middle).isAfter(limit)) low = middle + 1;
            else high = middle - 1;
        }
        return low;
    }

    /** True when an occurrence falls on the day that holds timestamp. */
    public boolean occursOn(int period, long timestamp) {
        LocalDate day = toLocalDate(timestamp, zone);
        return countThrough(day, period) > countThrough(day.minusDays(1L), period);
    }

    /** Occurrences from the given date through endDate; the series must have an end. */
    public long countPeriods(LocalDate from, int period) {
        return countThrough(endDate, period) - countThrough(from.minusDays(1L), period);
    }

    /**
     * Reports the time of each occurrence at or after lower and before upper, in order, stopping
     * after limit of them unless limit is negative.
     */
    public void scan(int period, long lower, long upper, LongListener listener, int limit) {
        long index = countThrough(toLocalDate(lower, zone).minusDays(1L), period);
        int reported = 0;
        while (limit < 0 || reported < limit) {
            if (period == 0 && index > 0) return;
            LocalDate date = dateOfOccurrence(period, index++);
            if (endDate != null && date.isAfter(endDate)) return;
            long millis = toEpochMillis(date);
            if (millis >= upper) return;
            if (millis < lower) continue;
            listener.onTimestamp(millis);
            reported++;
        }
    }
}
