/*
 * Runs one history load for a dialog request and always hands the outcome to the dialog's activity
 * through runOnUiThread as a HistoryTask2. A request whose id no longer matches the dialog's
 * current requestId is cancelled. Even then, the post still happens, with a null window and
 * message 0. History being disabled and each kind of load failure map to distinct string ids. The
 * callback given to loadPeriod carries the same request id.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.R;

import java.util.concurrent.CancellationException;

public final class CashHistoryLoader implements Runnable {
    public final Long amount;
    public final HistoryEntryDialog owner;
    public final int requestId;
    public final Context context;
    public final long timestamp;

    public CashHistoryLoader(HistoryEntryDialog historyEntryDialog, int requestId, Context context, long timestamp, Long amount) {
        owner = historyEntryDialog;
        this.requestId = requestId;
        this.context = context;
        this.timestamp = timestamp;
        this.amount = amount;
    }

    @Override
    public final void run() {
        // Both values stay at null and 0 unless a step below sets them, and HistoryTask2 receives
        // exactly these two values.
        PeriodWindow periodWindow = null;
        int messageId = 0;

        // The inner try swallows only the cancellation, so a stale request reaches the post with
        // nothing set. Other exceptions fall to the outer catches, which choose a message.
        try {
            try {
                // A newer request has replaced this one
                if (requestId != owner.requestId) {
                    throw new CancellationException();
                }
                if (!AccountKeys.isEnabled(context)) {
                    messageId = R.string.cash_history_disabled;
                } else {
                    PeriodCallback callback = new PeriodCallback(owner, requestId);
                    periodWindow = AccountKeys.loadPeriod(context, timestamp, amount, owner.original, callback);
                }
            } catch (CancellationException ignored) {
            }
        } catch (CashChangedException unavailable) {
            messageId = R.string.cash_history_stale;
        } catch (IllegalArgumentException unavailable) {
            // An invalid argument is blamed on a future timestamp when the timestamp is ahead of
            // the current clock, and on the amount otherwise.
            if (timestamp > System.currentTimeMillis()) {
                messageId = R.string.cash_history_future;
            } else {
                messageId = R.string.cash_history_unavailable_amount;
            }
        } catch (Exception unavailable) {
            messageId = R.string.cash_history_preview_failed;
        }

        PeriodWindow result = periodWindow;
        final int message = messageId;
        final int request = requestId;
        // The post is reached on every path, including cancellation and failure, so the dialog
        // always gets a reply tagged with this request id.
        owner.host.activity.runOnUiThread(new HistoryTask2(owner, request, result, message, 0));
    }
}
