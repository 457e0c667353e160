/*
 * Carries up to three objects and a flag into a Runnable, which run casts according to the action
 * code. Action 0 starts a reminder pass on a job service. Action 1 refreshes SMS history off the
 * UI thread, then posts a UI-thread follow-up. Action 2 updates a dialog checkbox. Any other code
 * applies saved accounts to a BalanceView. Each branch casts first, second and third to the types
 * it needs, so the constructor arguments must match the action.
 */
package app.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.CheckBox;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.CommitmentReminderJobService;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class DeferredAction implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final Object third;

    /**
     * Always builds action 1: history activity, prepared futures, a permission flag and a context.
     */
    public DeferredAction(HistoryActivity first, SmsOnboarding second, boolean flag, Context third) {
        action = 1;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.third = third;
    }

@Override
public final void run() {
    switch (action) {
        case 0: {
            CommitmentReminderJobService service = (CommitmentReminderJobService) first;
                JobParameters params = (JobParameters) second;
                FutureHolder startup = (FutureHolder) third;
                boolean full = flag;
                ThreadPoolExecutor executor = CommitmentReminderJobService.executor;
                // The caller's flag is passed through as the full-pass argument.
                service.completeJob(params, startup, full);
            
            break;
        }
        case 1: {
            HistoryActivity activity = (HistoryActivity) first;
                SmsOnboarding flags = (SmsOnboarding) second;
                boolean permission = flag;
                Context appContext = (Context) third;
                try {
                    boolean smsUsable = false;
                    if (flags != null) {
                        try {
                            // get() blocks until preparation ends. If it failed, smsUsable stays
                            // false and a full reload follows.
                            smsUsable = (Boolean) flags.probeTask.get();
                        } catch (ExecutionException error) {
                            Log.w("Balance", "first-run history preparation failed", error);
                        }
                        if (permission && smsUsable) {
                            CacheSnapshot currentReading = null;
                            try {
                                currentReading = (CacheSnapshot) flags.loadTask.get();
                            } catch (ExecutionException error) {
                                Log.w("Balance", "first-run balance preparation failed", error);
                            }
                            // The prepared reading is still current, so no rescan is needed.
                            if (currentReading != null && currentReading.source.isAvailable()
                                    && flags.observing && currentReading.version == flags.pending.get()) {
                                return;
                            }
                        }
                    }
                    // Checked again at run time, apart from the permission flag, before reading
                    // SMS history and saving it.
                    if (activity.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                        BalanceStore.saveHistory(appContext, BalanceStore.loadSmsHistory(appContext));
                        BalanceWidgetProvider.update(appContext);
                    }
                    BalanceStore.refreshHistoryUsableSourceInMemory(appContext);
                } catch (Exception error) {
                    Log.w("BalanceHistory", "history refresh failed", error);
                } finally {
                    // Posted in every case (early return, success or failure), so the activity
                    // always gets its completion step.
                    activity.runOnUiThread(new ActionRunnable2(activity, appContext, 5));
                }
            
            break;
        }
        case 2: {
            MainActivity activity = (MainActivity) first;
                android.app.AlertDialog expectedDialog = (android.app.AlertDialog) second;
                boolean addKept = flag;
                android.widget.CheckBox checkBox = (android.widget.CheckBox) third;
                // A result meant for a dialog that is no longer current is dropped, so that
                // dialog's checkbox is left as it is.
                if (activity.currentDialog != expectedDialog) {
                    return;
                }
                checkBox.setChecked(addKept);
                checkBox.setEnabled(true);
            
            break;
        }
        default: {
            BalanceView owner = (BalanceView) first;
                LinkedHashMap keptAccounts = (LinkedHashMap) second;
                Context appContext = (Context) third;
                LinkedHashMap cached = owner.loadedAccounts;
                MainActivity activity = owner.activity;
                // Stops if the activity is going away, before any view state changes.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (!keptAccounts.isEmpty()) {
                    // The cached map is cleared and refilled rather than replaced, so code holding
                    // this same map object sees the new accounts.
                    cached.clear();
                    cached.putAll(keptAccounts);
                    owner.applyExclusions(appContext);
                    owner.recomputeTotal();
                    owner.statusText = activity.getString(R.string.status_loaded_from_saved);
                    owner.updatePermissionState();
                } else if (flag) {
                    owner.userInitiated = true;
                    owner.showSpinner();
                }
                RenderState currentController = activity.balanceController;
                // The controller refresh runs in both cases above, whenever a controller exists.
                if (currentController != null) {
                    currentController.updateContent();
                }
            
            break;
        }
    }
}

    /**
     * Note the argument order: third comes before flag, and the action code is last.
     */
    public DeferredAction(Object first, Object second, Object third, boolean flag, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }
}
