/*
 * Aggregates dated amounts for the history screen and, while a TimelineWriter is attached, writes
 * each payment and transfer as a database row. index adds each amount to an overall total, to
 * totals for today, this month and this year, and to a year, month and day bucket tree, with years
 * kept newest first. addPayment and addTransfer call index and then append a row numbered by their
 * own sequence counter. snapshot must come last: it commits the writer, turns it into a read
 * cursor, detaches it, and copies the totals, buckets and per-date lookups into a HistoryResult
 * that takes over the cursor.
 */
package app.core;

import android.content.Context;
import android.os.CancellationSignal;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Timeline {
    public final AmountAccumulator allTotals = new AmountAccumulator();
    public final AmountAccumulator sameZoneTotals = new AmountAccumulator();
    public final AmountAccumulator sameMonthTotals = new AmountAccumulator();
    public final AmountAccumulator sameYearTotals = new AmountAccumulator();
    /**
     * Keys are Integer years; the reversed comparator puts later years first.
     */
    public final TreeMap years = new TreeMap(Collections.reverseOrder());
    public final Context context;
    public final RenderRequest config;
    /**
     * Set to null by snapshot; after that, the add calls still update totals but write nothing.
     */
    public TimelineWriter listener;
    public final JalaliDate today;
    public final TimeZone timeZone;
    public final ConfigKey store;
    /**
     * Counts payments only, including those added while no writer is attached, since the increment
     * comes before the writer check.
     */
    public long updates;
    /**
     * Row sequence numbers, one counter per row kind; after Long.MAX_VALUE they continue from -1.
     */
    public long transferSeq;
    public long paymentSeq;

    public Timeline(Context context, RenderRequest config, TimelineWriter listener) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.today = JalaliDate.today(config.calendarFlag);
        this.timeZone = TimeZone.getDefault();
        this.store = new ConfigKey(context);
    }

    /**
     * Converts millis to a date with the configured calendar, adds the amount to every matching
     * total and bucket, creates buckets on first use, and returns the date. Example: with today at
     * year 10, month 5, day 3, an amount dated year 10, month 5, day 1 reaches the all, month and
     * year totals but not the today total. The two flags pass unchanged to every
     * AmountAccumulator.add call.
     */
    public final JalaliDate index(long millis, long signedAmount, boolean allowNetZero, boolean includeAll) {
        BigInteger amount = BigInteger.valueOf(signedAmount);
        JalaliDate date = HistoryLoader.dateFromMillis(millis, this.config.calendarFlag, HistoryLoader.currentCalendar());
        int day = date.day;
        int month = date.month;
        int year = date.year;
        this.allTotals.add(amount, allowNetZero, includeAll);

        if (date.isSameDate(today)) {
            this.sameZoneTotals.add(amount, allowNetZero, includeAll);
        }

        if (year == today.year && month == today.month) {
            this.sameMonthTotals.add(amount, allowNetZero, includeAll);
        }

        if (year == today.year) {
            this.sameYearTotals.add(amount, allowNetZero, includeAll);
        }

        Integer yearKey = year;
        IndexBucket yearBucket = (IndexBucket) this.years.get(yearKey);
        if (yearBucket == null) {
            yearBucket = new IndexBucket(year);
            this.years.put(year, yearBucket);
        }
        TreeMap monthBuckets = yearBucket.sorted;

        // The year total is updated before the month and day buckets, so each level sums the same
        // amounts.
        yearBucket.buckets.add(amount, allowNetZero, includeAll);
        SortedBucket monthBucket = (SortedBucket) monthBuckets.get(month);
        if (monthBucket == null) {
            monthBucket = new SortedBucket(year, month);
            monthBuckets.put(month, monthBucket);
        }
        TreeMap dayBuckets = monthBucket.sortedEntries;

        monthBucket.index.add(amount, allowNetZero, includeAll);
        DayBucket dayBucket = (DayBucket) dayBuckets.get(day);
        if (dayBucket == null) {
            dayBucket = new DayBucket(date);
            dayBuckets.put(day, dayBucket);
        }
        dayBucket.totals.add(amount, allowNetZero, includeAll);

        return date;
    }

    public final void addPayment(BalanceSnapshot range) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Payments are dated by range.toDate and indexed with both flags false.
        JalaliDate paymentDate = index(range.toDate, range.amount, false, false);
        updates += 1L;
        TimelineWriter writer = this.listener;
        if (writer == null) {
            return;
        }

        String paymentDateText = paymentDate.toString();
        long sequence = this.paymentSeq;
        // The payload records the whole range, and a missing account is stored as JSON null rather
        // than omitted.
        JSONObject payload = new JSONObject()
                .put("version", 1)
                .put("bank", range.bank)
                .put("account", range.account != null ? range.account : JSONObject.NULL)
                .put("fromDate", range.fromDate)
                .put("toDate", range.toDate)
                .put("amount", range.amount)
                .put("movements", range.movements);
        // Kind 0 marks payment rows; the key combines that kind with the current payment sequence.
        writer.append(
                0,
                range.toDate,
                TimelineWriter.rowKey(0, sequence),
                paymentDateText,
                payload.toString()
        );

        // Example: sequence 5 becomes 6, and Long.MAX_VALUE becomes -1 instead of overflowing.
        this.paymentSeq = sequence == Long.MAX_VALUE ? -1L : sequence + 1L;
    }

    public final void addTransfer(LedgerEntry entry) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Transfers pass true for the third flag and let AmountFormatter.isFlagged decide the
        // fourth; they leave updates unchanged.
        JalaliDate transferDate = index(entry.date, entry.amount, true, CashLock.isResidual(entry));
        TimelineWriter writer = this.listener;
        if (writer == null) {
            return;
        }

        // Kind 1 marks transfer rows, each carrying the entry serialized as a one-element list.
        writer.append(
                1,
                entry.date,
                TimelineWriter.rowKey(1, this.transferSeq),
                transferDate.toString(),
                new String(BalanceStore.serialize(Collections.singletonList(entry)), java.nio.charset.StandardCharsets.UTF_8)
        );
        this.transferSeq = this.transferSeq == Long.MAX_VALUE ? -1L : this.transferSeq + 1L;
    }

    public final HistoryResult snapshot(app.core.MetadataLookup metadataLookup, FilterSpec chronologySpec, CancellationSignal cancellationSignal) {
        HistoryCursor cursor = null;

        // cursor stays non-null only until the result takes it over, so the finally block closes
        // it exactly when an exception escapes after it was created.
        try {
            TimelineWriter writer = this.listener;
            if (writer != null) {
                // Commit the pending writes and hand the database over to a read cursor
                if (writer.closed || !writer.active) {
                    // A writer that was already committed, or is not active, is rejected before
                    // anything changes.
                    throw new IllegalStateException("timeline is closed");
                }
                // The statement is closed before the transaction is marked successful and ended.
                // The writer's fields are cleared after the cursor takes them, so the writer keeps
                // no reference to the database.
                writer.statement.close();
                writer.statement = null;
                writer.database.setTransactionSuccessful();
                writer.database.endTransaction();
                writer.active = false;
                writer.closed = true;
                cursor = new HistoryCursor(writer.database, writer.source, writer.key, writer.state);
                writer.database = null;
                writer.source = null;
                writer.key = null;
                writer.state = null;
            }

            // Detaching the writer makes later addPayment and addTransfer calls only index their
            // amounts.
            this.listener = null;
            ArrayList yearBuckets = new ArrayList();
            LinkedHashMap dayItemsByDate = new LinkedHashMap();
            Iterator yearIterator = this.years.values().iterator();

            while(yearIterator.hasNext()) {
                IndexBucket yearBucket = (IndexBucket)yearIterator.next();
                ArrayList monthBuckets = new ArrayList();
                Iterator monthIterator = yearBucket.sorted.values().iterator();

                while(monthIterator.hasNext()) {
                    SortedBucket monthBucket = (SortedBucket)monthIterator.next();
                    // Cancellation is checked once per month and once per looked-up date. A cancel
                    // throws out of snapshot, and the finally block then closes the cursor.
                    if (cancellationSignal != null) {
                        cancellationSignal.throwIfCanceled();
                    }

                    ArrayList dayBuckets = new ArrayList();
                    Iterator dayIterator = monthBucket.sortedEntries.values().iterator();

                    while(dayIterator.hasNext()) {
                        DayBucket dayBucket = (DayBucket)dayIterator.next();
                        JalaliDate dayDate = dayBucket.date;
                        SnapshotPair snapshot = new SnapshotPair(dayDate, dayBucket.totals.snapshot());
                        dayBuckets.add(snapshot);
                        // Day snapshots are kept both in the tree and in a flat map keyed by the
                        // date's string form, filled in year, month, day iteration order.
                        dayItemsByDate.put(dayDate.toString(), snapshot);
                    }

                    monthBuckets.add(new ItemGroup(monthBucket.levelCount, monthBucket.blockSize, monthBucket.index.snapshot(), dayBuckets));
                }

                yearBuckets.add(new Snapshot(yearBucket.priority, yearBucket.buckets.snapshot(), monthBuckets));
            }

            LinkedHashMap lookups = new LinkedHashMap();

            // Per-date lookups need the cursor, so with no writer attached the lookups map stays
            // empty.
            if (cursor != null) {
                Iterable dates;
                // A chronology spec picks from the indexed dates through a read-only view of the
                // keys; otherwise the dates come from the configuration.
                if (chronologySpec != null) {
                    dates = chronologySpec.filterItems(Collections.unmodifiableSet(dayItemsByDate.keySet()));
                } else {
                    dates = config.dateKeys;
                }

                Iterator it = dates.iterator();

                while(it.hasNext()) {
                    String date = (String)it.next();
                    if (cancellationSignal != null) {
                        cancellationSignal.throwIfCanceled();
                    }

                    lookups.put(date, HistoryLoader.buildHistoryResult(metadataLookup, cursor.read(date, config.queryOptions), config.calendarFlag));
                }
            }

            HistoryResult result = new HistoryResult(
                    this.allTotals.snapshot(),
                    this.sameZoneTotals.snapshot(),
                    sameMonthTotals.snapshot(),
                    sameYearTotals.snapshot(),
                    yearBuckets,
                    dayItemsByDate,
                    lookups,
                    null,
                    null,
                    this.updates,
                    cursor,
                    config.calendarFlag,
                    new ContextSnapshot(this.context, config.calendarFlag, this.today, this.timeZone, this.store)
            );
            // Clearing the local variable hands the cursor to the result, so the finally block
            // leaves it open.
            cursor = null;
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
