/*
 * Applies the outcome of a bank-balance action to the summary view. It closes the progress
 * indicator, may show a failure toast, gives the host a status line and the errors map, then
 * refreshes it.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashMap;

public final class ResultPublisher implements Runnable {
    public final boolean popOnFinish;
    public final LinkedHashMap errors;
    public final Context context;
    public final boolean showError;
    public final BalanceView host;

    public ResultPublisher(BalanceView bankBalanceView, boolean showError, LinkedHashMap linkedHashMap,
                           Context context, boolean popOnFinish) {
        this.host = bankBalanceView;
        this.showError = showError;
        this.errors = linkedHashMap;
        this.context = context;
        this.popOnFinish = popOnFinish;
    }

    @Override
    public final void run() {
        MainActivity activity = host.activity;
        // Does nothing once the activity is finishing or destroyed, so a dead activity's views are
        // never touched.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.dismissProgress();
        if (this.showError) {
            activity.showToast(R.string.toast_reset_failed);
        }
        // An empty errors map selects the permission string, and a non-empty one selects the saved
        // string.
        String string = this.errors.isEmpty()
                ? activity.getString(R.string.cash_dashboard_bank_permission)
                : activity.getString(R.string.cash_dashboard_bank_saved);
        host.setData(this.context, string, this.errors);
        host.onRefreshComplete(this.popOnFinish);
    }
}
