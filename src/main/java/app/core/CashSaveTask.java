/*
 * Saves one cash history amount in the background while holding the CashLock class monitor. Unless
 * the dialog was cancelled, the app is locked or history is off, it writes a new record, or
 * updates the dialog's original one, through AmountFormatter.saveRecord. Each outcome becomes a
 * string resource id, with 0 meaning success, and is posted to the UI thread through
 * DelayedRefresh. Widgets are refreshed only after a success.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.R;

import java.util.concurrent.ExecutorService;

public final class CashSaveTask implements Runnable {
    public final HistoryEntryDialog host;
    public final Context context;
    public final long timestamp;
    public final Long amount;
    public final LoadResult entry;

    public CashSaveTask(HistoryEntryDialog host, Context context, long timestamp, Long amount,
                 LoadResult entry) {
        this.host = host;
        this.context = context;
        this.timestamp = timestamp;
        this.amount = amount;
        this.entry = entry;
    }

    @Override
    public final void run() {
        HistoryEntryDialog h = host;
        Context ctx = context;
        Long value = amount;
        LoadResult meta = entry;
        long amountValue = value;
        // Starts as the generic failure, so a cancelled dialog, a locked state or any exception
        // left to the last catch reports cash_history_save_failed.
        int error = R.string.cash_history_save_failed;
        try {
            // Holding the class monitor serializes saves, so the check for a changed original and
            // the write happen together.
            synchronized (CashLock.class) {
                if (!h.cancelled) {
                    ExecutorService executor = HistoryDialogController.executor;
                    if (LockManager.locked && LockManager.isEnabled(ctx)) {
                        // nothing is saved while locked
                    } else if (!AccountKeys.isEnabled(ctx)) {
                        error = R.string.cash_history_disabled;
                    } else {
                        LedgerEntry original = h.original;
                        if (original == null) {
                            AmountFormatter.saveRecord(ctx, null, timestamp, amountValue, null, meta);
                        } else {
                            LoadResult current = h.metadata;
                            // An original that is no longer current aborts the update instead of
                            // overwriting newer data.
                            if (!AmountFormatter.isCurrent(original)) {
                                throw new CashChangedException();
                            }
                            AmountFormatter.saveRecord(ctx, original, timestamp, amountValue, current, meta);
                        }
                        error = 0;
                    }
                }
            }
        } catch (CashChangedException e) {
            error = R.string.cash_history_stale;
        } catch (BalanceStateException e) {
            error = R.string.cash_history_save_unconfirmed;
        } catch (NegativeBalanceException e) {
            error = R.string.cash_history_insufficient;
        } catch (IllegalArgumentException e) {
            // One exception type maps to two messages by checking the time: a future timestamp
            // reports cash_history_future, any other reports the amount as unavailable.
            error = (timestamp > System.currentTimeMillis())
                    ? R.string.cash_history_future
                    : R.string.cash_history_unavailable_amount;
        } catch (Exception ignored) {
        }
        int finalError = error;
        // Posted for every outcome, including cancellation, so the dialog always receives a
        // result.
        h.host.activity.runOnUiThread(new DelayedRefresh(h, finalError, 0));
        if (finalError == 0) {
            try {
                // Widget refresh errors are swallowed so they cannot alter the result already
                // reported.
                BalanceWidgetProvider.update(ctx);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
