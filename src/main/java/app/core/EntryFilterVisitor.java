/*
 * Visits each LedgerEntry during a history load and feeds two separate outputs. First, entries
 * that match the filter, or residual entries shown when no category is selected or "Zamin" is, go
 * to the listener and to the collected list unless AmountFormatter ignores them. Second, entries
 * that match the filter and pass the sign and date checks go into batch. batch is flushed to
 * batchSink every batchSize entries, and a partial batch stays in the list for the caller.
 */
package app.core;

import android.os.CancellationSignal;

import com.solnorel.balance.HistoryActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class EntryFilterVisitor implements JsonSink {
    public final List collected;

    public final ArrayList batch;
    public final int batchSize;
    public final HistoryRowBuilder batchSink;
    public final Timeline batchTarget;
    public final CancellationSignal cancellation;
    public final RenderRequest query;

    public final ResidualStore listener;

    public EntryFilterVisitor(
            CancellationSignal cancellation,
            RenderRequest query,
            ResidualStore listener,
            ArrayList all,
            ArrayList visibleMonths,
            int totalBalance,
            HistoryRowBuilder recentSearches,
            Timeline typeCounts) {

        this.cancellation = cancellation;
        this.query = query;
        this.listener = listener;
        this.collected = all;
        this.batch = visibleMonths;
        this.batchSize = totalBalance;
        this.batchSink = recentSearches;
        this.batchTarget = typeCounts;
    }
    @Override
    public final void accept(LedgerEntry e) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A cancelled signal throws OperationCanceledException before any output changes.
        if (cancellation != null) cancellation.throwIfCanceled();
        Set selected = query.accounts;
        boolean reason = HistoryActivity.matchesFilters(e, query.accounts, query.categories);
        boolean residual = BalanceStore.isResidual(e);
        long readTime = e.amount;
        boolean keepData = residual && (selected.isEmpty() || selected.contains("Zamin"));
        if ((reason || keepData) && !AmountFormatter.isIgnored(e)) {
            if (listener != null) listener.accept(e);
            if (collected != null) {
                // The check runs before adding, so the list can hold at most 20000 entries and the
                // 20001st throws.
                if (collected.size() >= 20000)
                    throw new IllegalStateException("residual scope outgrew its bound");
                collected.add(e);
            }
        }
        if (reason) {
            ProgressReporter viewModel = query.window;
            // Position 1 keeps only amounts above 0, -1 only amounts below 0, and any other value
            // keeps all; an amount of 0 passes only that last case.
            int position = viewModel.index;
            JalaliDate lastEntry = (JalaliDate) viewModel.owner;
            JalaliDate firstEntry = (JalaliDate) viewModel.data;
            // Only entries whose amount sign fits the selected direction are listed
            if ((position != 1 || readTime > 0L) && (position != -1 || readTime < 0L)) {
                // The date is computed only when at least one bound is set; both bounds are
                // inclusive, since only days strictly before data or after owner are dropped.
                if (firstEntry != null || lastEntry != null) {
                    JalaliDate entryDate = HistoryLoader.dateFromMillis(e.date, query.calendarFlag, HistoryLoader.currentCalendar());
                    if (firstEntry != null && entryDate.compareTo(firstEntry) < 0 || lastEntry != null && entryDate.compareTo(lastEntry) > 0)
                        return;
                }
                ArrayList current = this.batch;
                current.add(e);
                // The equality test flushes only when size hits batchSize exactly, so batchSize
                // must be at least 1.
                if (current.size() == batchSize) {
                    batchSink.appendRows(current, batchTarget);
                    // The same list is cleared and reused after each flush, so appendRows must
                    // copy any rows it keeps.
                    current.clear();
                }
            }
        }
    }
}
