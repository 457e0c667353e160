/*
 * Works out, for one account and one date, how many occurrences of its schedule count through the
 * end of that day, and their amount-weighted total. It can also list the dates behind those
 * counts. The constructor fixes the day's last millisecond and counts occurrences through it. It
 * drops those up to the account cutoff, then corrects the count and total for skipped dates, extra
 * dates and per-date amount overrides. fillMissing, selectRecent and collectDays later reuse
 * endMillis, startCount, endCount and count to report timestamps through a
 * LongListener.
 */
package app.core;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public final class DailyBalance {
    public final CalendarConverter account;
    public final ResultCallback dayCalendar;
    public final long endMillis;
    public final long endCount;
    public final long startCount;
    public final long count;
    public final BigInteger weightedTotal;

    public DailyBalance(CalendarConverter account, CalendarType calendarType, LocalDate date) {
        this.account = account;
        ResultCallback existingCalendar = account.schedule;
        // A calendar already attached to the account is reused; otherwise one is built in the
        // device's default zone.
        this.dayCalendar = existingCalendar == null ? ResultCallback.create(account, calendarType, ZoneId.systemDefault()) : existingCalendar;
        long baseAmount = account.amount;
        int period = account.period;
        Map overrides = account.overrides;
        Instant nextDayStart = date.plusDays(1L).atStartOfDay(this.dayCalendar.zone).toInstant();
        // Last millisecond of the date. If the next day starts at epoch 86400000, this is
        // 86399999. It is capped at Long.MAX_VALUE when the next day lies beyond a long.
        long endOfDay = nextDayStart.isAfter(Instant.ofEpochMilli(Long.MAX_VALUE))
                ? Long.MAX_VALUE : nextDayStart.toEpochMilli() - 1;
        this.endMillis = endOfDay;
        long endCount = countThroughDay(endOfDay);
        this.endCount = endCount;
        // An account with period 0, or with no occurrences through the day, takes the simpler path
        // at the bottom.
        if (endCount != 0 && period != 0) {
            // Occurrences up to the cutoff are subtracted, so count covers only later ones; with a
            // cutoff of zero or less, all occurrences through the day count.
            long startCount = account.cutoff > 0
                    ? countThroughDay(Math.min(endOfDay, account.cutoff)) : 0;
            this.startCount = startCount;
            long count = endCount - startCount;
            // BigInteger keeps base times count plus adjustments from overflowing a long.
            BigInteger base = BigInteger.valueOf(baseAmount);
            BigInteger adjustment = BigInteger.ZERO;
            // Occurrences whose amount was overridden add their difference from the base amount.
            for (Map.Entry entry : (Set<Map.Entry>) overrides.entrySet()) {
                long timestamp = ((Long) entry.getKey()).longValue();
                if (!isBeforeCutoff(timestamp) && timestamp <= this.endMillis) {
                    boolean negative = ((Long) entry.getValue()).longValue() < 0;
                    // Only overrides with the account's sign that land on a scheduled day adjust
                    // the total. Base 100 with an override of 150 on a day with one occurrence
                    // adds 50.
                    if (negative == this.account.isNegative() && this.dayCalendar.occursOn(period, timestamp)) {
                        BigInteger difference =
                                BigInteger.valueOf((Long) entry.getValue())
                                        .subtract(base)
                                        .multiply(BigInteger.valueOf(countOnDay(timestamp)));
                        adjustment = adjustment.add(difference);
                    }
                }
            }
            for (Long skippedDate : (List<Long>) account.skippedDates) {
                long skipped = skippedDate;
                if (!isBeforeCutoff(skipped) && skipped <= this.endMillis) {
                    long occurrences = countOnDay(skipped);
                    count -= occurrences;
                    // Besides dropping its occurrences from count, a skipped date that has an
                    // override takes away the difference amountAt gives for it.
                    if (occurrences != 0 && overrides.containsKey(skippedDate)) {
                        adjustment = adjustment.subtract(BigInteger.valueOf(this.account.amountFor(skipped)).subtract(base)
                                .multiply(BigInteger.valueOf(occurrences)));
                    }
                }
            }
            for (Long extraDate : (List<Long>) account.extraDates) {
                long extra = extraDate;
                // Extra dates count only at or before a positive cutoff; with no cutoff,
                // isBeforeCutoff is false and none are added.
                if (isBeforeCutoff(extra) && extra <= this.endMillis) {
                    long occurrences = countOnDay(extra);
                    count += occurrences;
                    if (occurrences != 0 && overrides.containsKey(extraDate)) {
                        adjustment = adjustment.add(BigInteger.valueOf(this.account.amountFor(extra)).subtract(base)
                                .multiply(BigInteger.valueOf(occurrences)));
                    }
                }
            }
            this.count = count;
            this.weightedTotal = base.multiply(BigInteger.valueOf(count)).add(adjustment);
            return;
        }
        this.startCount = 0L;
        // Here a settled account counts zero and any other keeps endCount. A nonzero count is
        // weighted by the base amount once, not multiplied by the count.
        long count = account.settled ? 0L : endCount;
        this.count = count;
        this.weightedTotal = count == 0 ? BigInteger.ZERO : BigInteger.valueOf(baseAmount);
    }

    /**
     * Counts schedule occurrences through the calendar day that holds j. It moves to the following
     * day only when j is not before that day's start, so the time within the day does not matter.
     */
    public final long countThroughDay(long j) {
        ResultCallback calendar = this.dayCalendar;
        LocalDate day = ResultCallback.toLocalDate(j, calendar.zone);
        LocalDate nextDay = day.plusDays(1L);
        if (nextDay.atStartOfDay(calendar.zone).toInstant().isAfter(Instant.ofEpochMilli(j))) {
            nextDay = day;
        }
        return calendar.countThrough(nextDay, this.account.period);
    }

    /**
     * True only when a positive cutoff exists and j is at or before it.
     */
    public final boolean isBeforeCutoff(long j) {
        long cutoff = this.account.cutoff;
        return cutoff > 0 && j <= cutoff;
    }

    /**
     * Because countThroughDay depends only on the day, this is nonzero only when j-1 lies on an earlier
     * day, that is, when j is a day's first millisecond.
     */
    public final long countOnDay(long j) {
        return countThroughDay(j) - countThroughDay(j - 1);
    }

    /**
     * Keeps at most limit of the latest qualifying timestamps, each added once per occurrence, in
     * a min-heap that drops the smallest when it grows too large. With limit 2 and dates 10, 20
     * and 30 each occurring once, 20 and 30 remain. The listener receives them in heap iteration
     * order, not sorted, and the return value is how many it received.
     */
    public final int selectRecent(List dates, boolean beforeCutoff, int limit, LongListener listener) {
        PriorityQueue priorityQueue = new PriorityQueue();
        for (Long l : (List<Long>) dates) {
            long timestamp = l.longValue();
            if (isBeforeCutoff(timestamp) == beforeCutoff && timestamp <= this.endMillis) {
                long occurrences = countOnDay(timestamp);
                while (occurrences > 0) {
                    priorityQueue.add(l);
                    if (priorityQueue.size() > limit) {
                        priorityQueue.remove();
                    }
                    occurrences--;
                }
            }
        }
        Iterator it = priorityQueue.iterator();
        while (it.hasNext()) {
            listener.onTimestamp(((Long) it.next()).longValue());
        }
        return priorityQueue.size();
    }

    /**
     * Reports dates behind either the dropped occurrences (removed true, endCount minus
     * count) or the counted ones (count), and stops early when that number is
     * zero.
     */
    public final void fillMissing(boolean removed, int limit, LongListener listener) {
        if (limit <= 0) {
            return;
        }
        long current = this.count;
        if ((removed ? this.endCount - current : current) == 0) {
            return;
        }
        CalendarConverter owner = this.account;
        if (owner.period == 0) {
            listener.onTimestamp(this.dayCalendar.toEpochMillis(this.dayCalendar.startDate));
            return;
        }
        // Dropped occurrences come first from the latest skipped dates after the cutoff, then from
        // scheduled occurrences up to the cutoff that are not extra dates.
        if (removed) {
            int remaining = limit - selectRecent(owner.skippedDates, false, limit, listener);
            if (remaining <= 0) {
                return;
            }
            collectDays(this.startCount, 0L, owner.extraDates, remaining, listener);
            return;
        }
        // Counted occurrences come newest first from the schedule between the cutoff and the day,
        // minus skipped dates, then from the latest extra dates before the cutoff.
        long start = this.startCount;
        int remaining = limit - collectDays(this.endCount, start, owner.skippedDates, limit, listener);
        if (remaining > 0) {
            selectRecent(owner.extraDates, true, remaining, listener);
        }
    }

    /**
     * Walks occurrence indexes from from-1 down to to, so from 5 to 2 visits 4, 3 and 2. Each
     * index becomes a date, and dates not in excluded are reported until limit is reached. limit
     * must be positive, because collected never equals zero after an increment.
     */
    public final int collectDays(long from, long to, List excluded, int limit, LongListener listener) {
        if (from == to) {
            return 0;
        }
        int collected = 0;
        // The exclusion list becomes a set once for constant-time lookups, and Long.valueOf below
        // matches its boxed elements.
        Set set = excluded.isEmpty() ? Collections.EMPTY_SET : new HashSet(excluded);
        while (from > to) {
            from--;
            CalendarConverter owner = this.account;
            ResultCallback calendar = this.dayCalendar;
            long millis = calendar.toEpochMillis(calendar.dateOfOccurrence(owner.period, from));
            if (!set.contains(Long.valueOf(millis))) {
                listener.onTimestamp(millis);
                collected++;
                if (collected == limit) {
                    break;
                }
            }
        }
        return collected;
    }
}
