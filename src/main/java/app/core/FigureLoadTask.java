/*
 * Loads a figure's description off the UI thread. It then hands that text, or an error string, to
 * a CompletionTask on the UI thread along with the dialog, view and key that task needs.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.solnorel.balance.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class FigureLoadTask implements Runnable {
    public final AtomicBoolean cancelled;
    public final TaskAdapter figureSource;
    public final Context context;
    public final Activity activity;
    public final AlertDialog dialog;
    public final BooleanSupplier stopCondition;
    public final TextView resultView;
    public final String figureKey;

    public FigureLoadTask(AtomicBoolean cancelled, TaskAdapter figureSource, Activity context, Activity activity, AlertDialog dialog, BooleanSupplier stopCondition, TextView resultView, String figureKey) {
        this.cancelled = cancelled;
        this.figureSource = figureSource;
        this.context = context;
        this.activity = activity;
        this.dialog = dialog;
        this.stopCondition = stopCondition;
        this.resultView = resultView;
        this.figureKey = figureKey;
    }

    @Override
    public final void run() {
        String figureText;
        try {
            // The flag check and the describe call run under the CashLock class monitor. When the
            // flag is clear or LockManager.locked is set, the task returns without posting
            // anything to the UI.
            synchronized (CashLock.class) {
                if (cancelled.get() && !app.core.LockManager.locked) {
                    figureText = figureSource.describe(context);
                } else return;
            }
        } catch (Exception error) {
            // Any exception from describe becomes the localized error text, so a completion is
            // still posted.
            figureText = context.getString(R.string.figure_source_error);
        }
        activity.runOnUiThread(new CompletionTask(cancelled, dialog, activity, stopCondition, resultView, figureKey, figureText));
    }
}
