/*
 * One commitment as the commitments screen, its store and its reminders see it: its id, title and
 * signed amount per occurrence (negative is a debt to pay), its period (0 once, 1 daily, 2 weekly,
 * 3 monthly, 4 yearly), its first and last due times (milliseconds; end is null for an open-ended
 * series), the schedule built from them in its calendar and zone, whether its reminder is on
 * (active) and how long before a due it rings (leadTime), and per-due amount overrides. Stored as
 * JSON (toJson, fromJson). The static helpers turn times into the year/month/day of a calendar and
 * step dates by months.
 */
package app.core;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarConverter {
    public final String id;
    public final String title;
    public final long amount;
    public final int period;
    public long start;
    public Long end;
    public final boolean active;
    public final long leadTime;
    public final Map overrides;
    public final ResultCallback schedule;
    /** Raised by a restore that brings a newer copy of the commitment (CommitmentMerger); kept in its JSON. */
    public long version;
    /**
     * Its settled dues as its readers count them (DailyBalance): with a positive cutoff every due up
     * to it is paid but those in extraDates, and after it the dues in skippedDates are paid; settled
     * marks a one-off commitment paid.
     */
    public long cutoff;
    public List skippedDates = Collections.EMPTY_LIST;
    public List extraDates = Collections.EMPTY_LIST;
    public boolean settled;

    public CalendarConverter(String id, String title, long amount, int period, long start, Long end, CalendarType type, ZoneId zone, boolean active, long leadTime, Map overrides) {
        this.id = id;
        this.title = title;
        this.amount = amount;
        this.period = period;
        this.start = start;
        this.end = end;
        this.active = active;
        this.leadTime = leadTime;
        this.overrides = Collections.unmodifiableMap(new TreeMap(overrides));
        this.schedule = ResultCallback.create(this, type, zone);
    }

    public final boolean isNegative() {
        return amount < 0L;
    }

    /** True when a due of the series falls on the day that holds time. */
    public final boolean hasOccurrence(long time) {
        return schedule.occursOn(period, time);
    }

    /** A due whose amount is overridden to 0 is skipped: it rings no reminder. */
    public final boolean isExcluded(long due) {
        Long override = overrideFor(due);
        return override != null && override == 0L;
    }

    /** The same commitment (and version) with the reminder flag, title and overrides given (null: none). */
    public final CalendarConverter copy(boolean active, String title, Map overrides) {
        CalendarConverter copy = new CalendarConverter(id, title, amount, period, start, end, schedule.type, schedule.zone, active, leadTime,
                overrides == null ? Collections.emptyMap() : overrides);
        copy.version = version;
        return copy;
    }

    /** The start of the day (in record's zone) that holds time. */
    public static long align(long time, CalendarConverter record) {
        return record.schedule.toEpochMillis(ResultCallback.toLocalDate(time, record.schedule.zone));
    }

    /** Like the record's own schedule's scan, with its months counted in the account's calendar. */
    public static void scan(CalendarConverter record, CalendarType account, long lower, long upper, LongListener listener, int limit) {
        ResultCallback.create(record, account, record.schedule.zone).scan(record.period, lower, upper, listener, limit);
    }

    public final Long overrideFor(long due) {
        return (Long) overrides.get(due);
    }

    /** The amount due at time: its override, else the regular amount. */
    public final long amountFor(long due) {
        Long override = overrideFor(due);
        return override != null ? override : amount;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("amount", amount)
                .put("period", period)
                .put("start", start)
                .put("calendar", schedule.type.name())
                .put("zone", schedule.zone.getId())
                .put("reminder", active)
                .put("lead_time", leadTime);
        if (end != null) json.put("end", end.longValue());
        JSONObject map = new JSONObject();
        for (Map.Entry entry : (Iterable<Map.Entry>) overrides.entrySet()) {
            map.put(entry.getKey().toString(), entry.getValue());
        }
        return json.put("overrides", map).put("version", version);
    }

    /** The stored JSON text of this commitment with overrides in place of its own. */
    public final String serialize(Map overrides) {
        try {
            return copy(active, title, overrides).toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException("invalid commitment", e);
        }
    }

    public static CalendarConverter fromJson(JSONObject json) throws JSONException {
        TreeMap overrides = new TreeMap();
        JSONObject map = json.getJSONObject("overrides");
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            String key = keys.next();
            overrides.put(Long.valueOf(key), map.getLong(key));
        }
        CalendarConverter record = new CalendarConverter(json.getString("id"), json.getString("title"), json.getLong("amount"), json.getInt("period"),
                json.getLong("start"), json.has("end") ? Long.valueOf(json.getLong("end")) : null,
                CalendarType.valueOf(json.getString("calendar")), ZoneId.of(json.getString("zone")),
                json.getBoolean("reminder"), json.getLong("lead_time"), overrides);
        record.version = json.optLong("version");
        return record;
    }

    /** A stored date: a number of milliseconds, or its decimal text. */
    public static long parseDate(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public static LocalDate toLocalDate(long millis) {
        return ResultCallback.toLocalDate(millis, ZoneId.systemDefault());
    }

    /** Year, month and day (in type's calendar) of the local day that holds millis. */
    public static int[] toDateParts(long millis, CalendarType type) {
        LocalDate date = toLocalDate(millis);
        if (type == CalendarType.JALALI) {
            JalaliDate jalali = JalaliDate.fromGregorian(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            return new int[]{jalali.year, jalali.month, jalali.day};
        }
        return new int[]{date.getYear(), date.getMonthValue(), date.getDayOfMonth()};
    }

    public static int compareDates(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        }
        return 0;
    }

    /** parts moved by months, its day clamped to the new month's length. */
    public static int[] addMonths(int[] parts, long months, CalendarType type) {
        long total = parts[0] * 12L + (parts[1] - 1) + months;
        int year = (int) Math.floorDiv(total, 12L);
        int month = (int) Math.floorMod(total, 12L) + 1;
        return new int[]{year, month, Math.min(parts[2], type.daysInMonth(year, month))};
    }

    /** The start of the local day that holds millis. */
    public static long startMillis(Long millis) {
        return toLocalDate(millis).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * The due time of the last of count occurrences from start when repeating by period, or null
     * when count is not positive.
     */
    public static Long buildRecord(Long start, Long count, int period, CalendarType type, ZoneId zone) {
        if (count < 1L) return null;
        ResultCallback schedule = new ResultCallback(type, zone, ResultCallback.toLocalDate(start, zone), null);
        return schedule.toEpochMillis(schedule.dateOfOccurrence(period, count - 1L));
    }
}
