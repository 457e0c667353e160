/*
 * Reads the saved balances and posts the outcome back to the view's thread. A read failure posts
 * DeferredUiTask, and a successful read posts ResultPublisher with the loaded map.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;

public final class SavedBalancesTask implements Runnable {
    public final BalanceView view;
    /**
     * Passed through to both follow-up tasks unchanged.
     */
    public final boolean notifyOnError;
    public final boolean forceRefresh;

    public SavedBalancesTask(BalanceView view, boolean notifyOnError, boolean forceRefresh) {
        this.view = view;
        this.notifyOnError = notifyOnError;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        Context context = view.activity.getApplicationContext();
        LinkedHashMap snapshots;
        try {
            snapshots = BalanceStore.loadSavedBalances(context);
        } catch (Exception e) {
            Log.w("Balance", "saved balances unreadable", e);
            view.post(new DeferredUiTask(view, context, notifyOnError));
            return;
        }
        view.post(new ResultPublisher(view, this.forceRefresh, snapshots, context, notifyOnError));
    }
}
