/*
 * Carries every value a finished inbox scan produced and, when run, updates the balance screen
 * with them. It first stops if the owning activity is finishing or destroyed. Otherwise it settles
 * refresh bookkeeping against the session, then dismisses progress and optionally resets
 * commitments. Last, it hands a status line and the result map to the view, shows a reset or
 * reread toast, and asks the view to refresh. All fields are final and set once, so a caller fills
 * every value before handing the runnable off.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashMap;

/**
 * Applies the outcome of an inbox scan to the balance screen on the UI thread.
 */
public final class ScanResultTask implements Runnable {
    public final BalanceView screen;
    public final SmsOnboarding session;
    public final Context context;
    public final String title;
    public final LinkedHashMap results;
    public final Outcome result;
    public final CacheSnapshot snapshot;
    public final String message;
    public final boolean reset;
    public final boolean reread;
    public final boolean refresh;
    public final boolean sourcesChanged;

    /**
     * Parameter order differs from field order, and four booleans sit among the arguments, so
     * callers must match positions exactly.
     */
    public ScanResultTask(BalanceView screen, boolean sourcesChanged, SmsOnboarding session, CacheSnapshot snapshot, boolean reset, LinkedHashMap results, Context context, Outcome result, String title, String message, boolean reread, boolean refresh) {
        this.screen = screen;
        this.sourcesChanged = sourcesChanged;
        this.session = session;
        this.snapshot = snapshot;
        this.reset = reset;
        this.results = results;
        this.context = context;
        this.result = result;
        this.title = title;
        this.message = message;
        this.reread = reread;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        MainActivity activity = this.screen.activity;
        // Returning here also skips the session finish and refresh flags below, so nothing touches
        // an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        BalanceView balanceView = this.screen;
        // Queue another refresh when sources changed while the scan was not observing the latest generation.
        if (sourcesChanged && (!this.session.observing || this.snapshot.version != this.session.pending.get())) {
            balanceView.refreshQueued = true;
        }
        if (this.session != null) {
            // The generation check above must read the session before this call closes it out.
            this.session.finish(true);
        }
        activity.dismissProgress();
        if (this.reset) {
            balanceView.resetCommitments(true);
        }
        // On success with no results the status joins title and message, e.g. "Inbox" and "nothing
        // new" give "Inbox · nothing new". On success with results the message stands alone. Any
        // failure uses the failure string instead.
        String message = result.isSuccess()
                ? this.results.isEmpty()
                ? new StringBuilder().append(this.title).append(" \u00b7 ").append(this.message).toString()
                : this.message
                : activity.getString(R.string.scan_inbox_failed);
        this.screen.setData(this.context, message, this.results);
        // A reset toast takes precedence over the reread toast, and a failed reread shows no toast
        // at all.
        if (this.reset) {
            int toastId = result.isSuccess()
                    ? R.string.toast_reset_done
                    : R.string.toast_reset_failed;
            activity.showToast(toastId);
        } else if (this.reread && result.isSuccess()) {
            activity.showToast(R.string.scan_reread_done);
        }
        this.screen.onRefreshComplete(this.refresh);
    }
}
