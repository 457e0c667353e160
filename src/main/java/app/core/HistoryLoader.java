/*
 * Builds the history screen's data. loadHistory gathers ledger and cash records into a Timeline
 * under the CashLock class monitor: it syncs sources through syncHistory, then fills cash gaps
 * either from an in-memory draft list or from a ResidualStore. readHistoryPage later pages through
 * an open HistoryResult cursor and turns each page into a HistoryPage with buildHistoryResult.
 * Date checks share one cached Calendar from currentCalendar, which dateFromMillis and
 * matchesFilter use to compare records by calendar day. Both loaders take CashLock.class before
 * any narrower lock.
 */
package app.core;

import android.content.Context;
import android.os.CancellationSignal;

import com.solnorel.balance.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public abstract class HistoryLoader {

    /**
     * Holds the DateFormatConfig that currentCalendar reuses across calls; the argument 3 is
     * passed straight to CurrencyDefaults.
     */
    public static final CurrencyDefaults calendarCache = new CurrencyDefaults(3);

    /**
     * Returns the shared empty set for null or empty input. Otherwise it copies into a
     * LinkedHashSet, which keeps first-seen order and drops duplicates, so later changes to c do
     * not show through the returned read-only view.
     */
    public static Set unmodifiableCopy(Collection c) {
        return (c == null || c.isEmpty())
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(c));
    }

    /**
     * Mutates the calendar it is given, so one calendar must not be used by two calls at once. The
     * month is shifted from Calendar's zero-based value to 1–12 before JalaliDate.ofDate receives
     * it with the jalali flag.
     */
    public static JalaliDate dateFromMillis(long ms, boolean jalali, Calendar gregorian) {
        gregorian.setTimeInMillis(ms);
        return JalaliDate.ofDate(gregorian.get(Calendar.YEAR),
                gregorian.get(Calendar.MONTH) + 1,
                gregorian.get(Calendar.DAY_OF_MONTH),
                jalali);
    }

    // Returns the per-thread calendar, rebuilt when the default locale or time zone changed.
    public static Calendar currentCalendar() {
        DateFormatConfig holder = (DateFormatConfig) calendarCache.get();
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // The cached calendar is reused only when it exists and was built for the current locale;
        // a locale change always rebuilds it in the else branch.
        if (holder.calendar != null && locale.equals(holder.locale)) {
            TimeZone cachedZone = holder.timeZone;
            // A null zone on either side, a different zone ID, or the same ID with different
            // offset rules all force a new calendar. A calendar left on the old zone would map
            // timestamps to the wrong day.
            if (zone == null || cachedZone == null || !zone.getID().equals(cachedZone.getID())
                    || !zone.hasSameRules(cachedZone)) {
                (holder.calendar = Calendar.getInstance(locale)).setTimeZone(zone);
                holder.locale = locale;
                holder.timeZone = zone;
            }
        } else {
            (holder.calendar = Calendar.getInstance(locale)).setTimeZone(zone);
            holder.locale = locale;
            holder.timeZone = zone;
        }
        return holder.calendar;
    }

    /**
     * Lists up to seven keys of the form year/month/day, newest first, counting back from today's
     * day of month. It never crosses into the previous month, so for day 3 the keys cover days 3,
     * 2 and 1 only. Numbers are not zero-padded, and the LinkedHashSet keeps this order for
     * callers.
     */
    public static LinkedHashSet<String> recentDateKeys(JalaliDate today) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        int low = Math.max(1, today.day - 6);
        for (int d = today.day; d >= low; d--)
            keys.add(today.year + "/" + today.month + "/" + d);
        return keys;
    }

    /**
     * Chooses sources from the request's account and category filters. A filter of exactly Cash
     * reads only AccountKeys. No category filter, with either no account filter or one that
     * includes Cash, reads devices and then accounts. Anything else reads devices only.
     */
    public static void syncHistory(Context ctx, RenderRequest req, int batchRows,
                                   EntryFilterVisitor sink)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (req.accounts.size() == 1 && req.accounts.contains("Cash")) {
            AccountKeys.syncAccounts(ctx, sink);
        } else if (req.categories.isEmpty()
                && (req.accounts.isEmpty() || req.accounts.contains("Cash"))) {
            // Prepare and both syncs run under the CashLock class monitor, which loadHistory and
            // readHistoryPage also take. The monitor is reentrant, so this works when loadHistory
            // already holds it.
            synchronized (CashLock.class) {
                CashLock.prepare(ctx);
                DeviceIds.visitEntries(ctx, batchRows, sink);
                AccountKeys.syncAccounts(ctx, sink);
            }
        } else {
            DeviceIds.visitEntries(ctx, batchRows, sink);
        }
    }

    /**
     * Turns one cursor page into a HistoryPage: each RangeRecord becomes a SnapshotHolder and joins
     * either the ledger list or the cash list. Metadata comes from five batch lookups over all
     * keys rather than one lookup per record. It is then folded into one RecordInfo per distinct
     * key.
     */
    public static HistoryPage buildHistoryResult(MetadataLookup dao, ItemRange range,
                                                 boolean jalali) {
        int n = range.items.size();
        ArrayList<SnapshotHolder> allItems = new ArrayList<>(n);
        ArrayList<LedgerEntry> ledgerList = new ArrayList<>();
        ArrayList<BalanceSnapshot> cashList = new ArrayList<>();

        ArrayList<String> allKeys = new ArrayList<>();
        ArrayList<String> ledgerKeys = new ArrayList<>();

        JalaliDate firstDate = null;
        for (RangeRecord t : (List<RangeRecord>) range.items) {
            if (firstDate == null)
                firstDate = dateFromMillis(t.startTime, jalali, currentCalendar());
            allItems.add(new SnapshotHolder(t.startTime, t.range, t.summary));
            // A record with a non-null range is a ledger entry, and its key goes into both key
            // lists. Otherwise its summary counts as cash and its key goes only into allKeys, so
            // cash entries never get tag lists.
            if (t.range != null) {
                ledgerList.add(t.range);
                String key = CashLock.entryKey(t.range);
                allKeys.add(key);
                ledgerKeys.add(key);
            } else {
                cashList.add(t.summary);
                allKeys.add(CashLock.snapshotKey(t.summary));
            }
        }

        // The numeric arguments select which value each batch returns, and the results become
        // title, category, memo and tag in that order. A key missing from a map gives a null
        // field.
        LinkedHashMap<String, String> titles = dao.noteBatch(1, allKeys);
        LinkedHashMap<String, String> categories = dao.noteBatch(2, allKeys);
        LinkedHashMap<String, String> memos = dao.noteBatch(3, allKeys);
        LinkedHashMap<String, String> tags = dao.noteBatch(5, allKeys);
        LinkedHashMap<String, List<String>> tagLists = dao.tagsBatch(ledgerKeys);

        LinkedHashMap<String, RecordInfo> history = new LinkedHashMap<>();
        for (String key : allKeys) {
            // allKeys repeats a key when several records share it; only the first occurrence
            // builds a RecordInfo, and the LinkedHashMap keeps first-seen order.
            if (history.containsKey(key)) continue;
            String title = titles.get(key);
            String category = categories.get(key);
            String memo = memos.get(key);
            String tag = tags.get(key);
            // Cash keys were never sent to lookupListsBatch, so they, and any ledger key without
            // lists, get an empty list rather than null.
            List<String> tagList = tagLists.containsKey(key)
                    ? tagLists.get(key) : Collections.emptyList();
            history.put(key, new RecordInfo(title, category, memo, tag, tagList));
        }

        return new HistoryPage(
                allItems,
                ledgerList,
                cashList,
                history,
                range.expanded, range.pinned,
                range.first, range.last);
    }

    /**
     * Applies the request's direction and date window to one cash snapshot. Direction 1 keeps only
     * positive amounts and -1 only negative ones, so a zero amount fails both; any other direction
     * keeps every amount. Date bounds are inclusive and compared at day resolution after
     * converting the timestamp, so a snapshot late on the toDate day still passes.
     */
    public static boolean matchesFilter(BalanceSnapshot t, RenderRequest req) {
        int dir = req.window.index;
        if ((dir == 1 && t.amount <= 0)
                || (dir == -1 && t.amount >= 0))
            return false;
        JalaliDate fromDate = (JalaliDate) req.window.data;
        JalaliDate toDate = (JalaliDate) req.window.owner;
        // With both bounds null, the timestamp conversion is skipped entirely.
        if (fromDate != null || toDate != null) {
            JalaliDate f = dateFromMillis(t.toDate, req.calendarFlag, currentCalendar());
            if ((fromDate != null && f.compareTo(fromDate) < 0)
                    || (toDate != null && f.compareTo(toDate) > 0))
                return false;
        }
        return true;
    }

    /**
     * Reads one page of an open HistoryResult: the first page when there is no anchor, otherwise
     * the page on the side of the anchor given by newer. Locks are taken in the order CashLock
     * class, then result, then the cursor's lock. Callers already holding any of these must keep
     * that order.
     */
    public static HistoryPage readHistoryPage(Context ctx, HistoryResult result,
                                              String profileDir,
                                              TimeRange anchor,
                                              boolean newer) {
        if (ctx == null)
            throw new NullPointerException("context");
        if (result == null)
            throw new NullPointerException("result");
        synchronized (CashLock.class) {
            synchronized (result) {
                HistoryCursor c = result.cursor;
                // A null cursor marks a closed result, so reading after close fails at once
                // instead of returning an empty page.
                if (c == null)
                    throw new IllegalStateException("history result is closed");
                ItemRange range;
                if (anchor == null) {
                    // Asking for newer items needs an anchor to be newer than, so newer without an
                    // anchor is rejected.
                    if (newer)
                        throw new IllegalArgumentException(
                                "previous page needs a cursor");
                    range = c.firstPage(profileDir, 128);
                } else if (newer) {
                    synchronized (c.lock) {
                        range = c.pageAt(profileDir, anchor, true,
                                128);
                    }
                } else {
                    synchronized (c.lock) {
                        range = c.pageAt(profileDir, anchor, false,
                                128);
                    }
                }
                // The lookup is opened for each page and closed by try-with-resources once the
                // HistoryPage is built. result.sorted is passed as buildHistoryResult's jalali
                // flag.
                try (MetadataLookup dao = MetadataLookup.open(ctx)) {
                    return buildHistoryResult(dao, range,
                            result.sorted);
                }
            }
        }
    }


    /**
     * Builds a full history snapshot in three stages, each announced through progress: sync
     * sources into the Timeline, fill cash gaps, then snapshot with the filter. Cancellation is
     * checked at stage boundaries and for each gap item. It surfaces as the
     * OperationCanceledException that throwIfCanceled throws.
     */
    public static HistoryResult loadHistory(Context ctx, RenderRequest req,
                                            ProgressBridge progress, FilterSpec filter,
                                            CancellationSignal cancel)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (ctx == null) throw new NullPointerException("context");
        // prepare runs before the monitor is taken; syncHistory may call it again under the
        // monitor in its combined case.
        CashLock.prepare(ctx);
        synchronized (CashLock.class) {
            if (cancel != null) cancel.throwIfCanceled();

            TimelineWriter cursorSession = HistoryCursor.open(ctx);
            Timeline timeline =
                    new Timeline(ctx, req, cursorSession);

            try (MetadataLookup dao = MetadataLookup.open(ctx)) {
                HistoryRowBuilder enricher =
                        new HistoryRowBuilder(ctx, req, dao);

                // Cash gaps need filling only when the request is not Cash-only and has no tag
                // filter.
                boolean onlyCash = req.accounts.size() == 1
                        && req.accounts.contains("Cash");
                boolean needsCompleteCash = !onlyCash
                        && req.requiredTags.isEmpty();
                // If readCount reports at most 20000, cash drafts are collected in memory and
                // merged below; above that, a ResidualStore scans the gaps. So when gaps are needed
                // exactly one of collectedDrafts and gapStore is non-null, and both are null
                // otherwise.
                boolean useCursor = needsCompleteCash && (Long) DeviceIds.runLocked(ctx,
                        false, true, new RecordStore(10))
                        <= 20000L;
                ArrayList collectedDrafts = useCursor ? new ArrayList<>() : null;
                ResidualStore gapStore = needsCompleteCash && !useCursor ? ResidualStore.open(ctx) : null;

                try {
                    if (progress != null)
                        progress.onProgress(R.string.history_stage_loading);

                    // With a cancel signal, both the batch size and the source limit drop from 256
                    // to 32, since min(32, 256) is 32.
                    int sourceBatchSize = cancel == null ? 256
                            : 32;
                    ArrayList entryBatch =
                            new ArrayList<>(sourceBatchSize);
                    int sourceLimit = cancel == null ? 256
                            : Math.min(sourceBatchSize,
                            256);
                    syncHistory(ctx, req, sourceLimit,
                            new EntryFilterVisitor(cancel,
                                    req, gapStore,
                                    collectedDrafts,
                                    entryBatch,
                                    sourceBatchSize,
                                    enricher, timeline));
                    // Flushes rows still held in entryBatch after syncing ends, so a final partial
                    // batch also reaches the timeline.
                    enricher.appendRows(entryBatch, timeline);

                    if (gapStore != null) {
                        if (progress != null)
                            progress.onProgress(
                                    R.string.history_stage_gaps);
                        gapStore.scan(new GapFill(req, enricher,
                                        timeline,
                                        4),
                                sourceLimit, cancel);
                    } else if (collectedDrafts != null) {
                        if (progress != null)
                            progress.onProgress(
                                    R.string.history_stage_gaps);
                        if (cancel != null) cancel.throwIfCanceled();
                        // mergeSorted combines the collected drafts into one list. Each snapshot
                        // must pass both the direction and date check and the enricher's own
                        // filter before it is added as a payment.
                        ArrayList<BalanceSnapshot> gap =
                                BalanceSnapshot.mergeSorted(
                                        collectedDrafts);
                        int gapN = gap.size();
                        for (int i = 0; i < gapN; i++) {
                            BalanceSnapshot cash = gap.get(i);
                            if (cancel != null) cancel.throwIfCanceled();
                            if (!matchesFilter(cash, req)
                                    || !enricher.matchesFilter(cash))
                                continue;
                            timeline.addPayment(cash);
                        }
                    }
                } catch (Throwable thrown) {
                    // On any failure the gap store is closed here, and a close error is attached
                    // as suppressed, so the original exception is the one that propagates.
                    if (gapStore != null) {
                        try {
                            gapStore.close();
                        } catch (Throwable closeError) {
                            thrown.addSuppressed(closeError);
                        }
                    }
                    throw thrown;
                }
                // On success the store is closed before the snapshot is built.
                if (gapStore != null) gapStore.close();
                if (progress != null)
                    progress.onProgress(R.string.history_stage_building);
                if (cancel != null) cancel.throwIfCanceled();
                return timeline.snapshot(dao, filter, cancel);
            } finally {
                // Runs even when snapshot or an earlier stage throws, after the lookup has already
                // been closed. Setting the field to null stops this block from closing the same
                // listener twice.
                if (timeline.listener != null) {
                    timeline.listener.close();
                    timeline.listener = null;
                }
            }

        }
    }

}
