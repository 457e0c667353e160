/*
 * Saves edited rows for a history entry on a background thread, then always posts a
 * SaveResultUpdater to the UI thread with the outcome. The save runs under the CashLock class
 * monitor and only when three things hold: the shared flag is set, the activity still has the same
 * selectedIndex, and LockManager.locked is clear. An ActivityCondition built from the same values
 * is handed to saveRows.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RowLoadTask implements Runnable {
    public final HistoryActivity activity;
    public final AtomicBoolean cancelled;
    public final int selectedIndex;
    public final Context context;
    public final LedgerEntry transaction;
    public final String filter;
    public final ArrayList rows;
    public final AtomicBoolean finished;
    public final AlertDialog progressDialog;
    public final LinearLayout container;
    public final Button actionButton;
    public final TextView messageView;

    public RowLoadTask(HistoryActivity activity, AtomicBoolean cancelled, int selectedIndex, Context context, LedgerEntry transaction, String filter, ArrayList rows, AtomicBoolean finished, AlertDialog progressDialog, LinearLayout container, Button actionButton, TextView messageView) {
        this.activity = activity;
        this.cancelled = cancelled;
        this.selectedIndex = selectedIndex;
        this.context = context;
        this.transaction = transaction;
        this.filter = filter;
        this.rows = rows;
        this.finished = finished;
        this.progressDialog = progressDialog;
        this.container = container;
        this.actionButton = actionButton;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        boolean targetChanged = false, applied = false;
        try {
            synchronized (CashLock.class) {
                // If any check fails, nothing is saved and both applied and targetChanged stay
                // false. The result is still posted below.
                if (cancelled.get() && selectedIndex == activity.selectedIndex && !app.core.LockManager.locked) {
                    applied = UiFactory.saveRows(context, transaction, filter, rows, new ActivityCondition(activity, cancelled, selectedIndex));
                }
            }
        } catch (AnnotationTargetChangedException e) {
            targetChanged = true;
        } catch (Exception e) {
            // Any other failure simply leaves the rows unapplied.
        }
        // Runs whether the save happened, was skipped or failed, so the UI gets the finished flag,
        // dialog and views in every case.
        activity.runOnUiThread(new SaveResultUpdater(activity, finished, cancelled, selectedIndex, applied, progressDialog, container, actionButton, targetChanged, messageView));
    }
}
