/*
 * Carries out one of ten lock-related and menu actions on the activity, chosen by an integer code,
 * so one Runnable type can go to the UI thread or to MainActivity.BACKGROUND_EXECUTOR. Some codes
 * chain across threads. Code 3 hands ActionRunnable2 code 8 to the executor. Code 4 turns on
 * fingerprint unlock through LockManager and returns the result through MainActivityTask. Code 5
 * wipes the stored lock settings, then posts code 6 back to the UI thread to update the screen.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

// Runs one of several lock-related actions on the activity, selected by taskId.
public final class LockTask implements Runnable {
    /**
     * Picks the branch in run; any value outside 0 to 9 falls to the default branch, which shows
     * the display settings.
     */
    public final int taskId;
    public final MainActivity activity;

    public LockTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Clearing pendingAction before the reset drops any action that was waiting for
                // the lock view to finish; with the app itself unlocked that was a guarded action's
                // prompt, which then closes.
                activity.pendingAction = null;
                if (LockManager.locked && LockManager.isEnabled(activity)) activity.lockView.reset();
                else activity.lockView.hideLock();
                return;
            case 1:
                String change = activity.getString(R.string.lock_settings_change);
                // The fingerprint item shows its "on" text whenever "lock_fp_chain" holds any
                // stored value, and its "off" text when the key is absent.
                int which = activity.getSharedPreferences("balance_preferences", 0)
                        .getString("lock_fp_chain", null) != null ? R.string.lock_settings_fp_on : R.string.lock_settings_fp_off;
                // The item order sets the index that MainDialogListener code 2 receives on a tap:
                // 0 is change, 1 is fingerprint, 2 is disable. Reordering the array changes what
                // each tap does.
                activity.showDialog(new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.lock_settings_title))
                        .setItems(new String[]{change, activity.getString(which), activity.getString(R.string.lock_settings_disable)},
                                new MainDialogListener(activity, 2))
                        .setNegativeButton(activity.getString(R.string.lock_cancel), null)
                        .create());
                return;
            case 2:
                activity.updateTotals(null, true);
                return;
            case 3:
                // Nothing is started unless canShowLock allows it; otherwise the task ends
                // silently.
                if (activity.canInteract()) {
                    Context context = activity.getApplicationContext();
                    MainActivity.BACKGROUND_EXECUTOR.execute(new ActionRunnable2(activity, context, 8));
                    return;
                }
                return;
            case 4:
                boolean enabled = LockManager.enableFingerprint(activity);
                // Fingerprint unlock is turned on here and the result carried into
                // MainActivityTask, so the UI-thread step only sees that snapshot.
                activity.runOnUiThread(new MainActivityTask(activity, enabled, 0));
                return;
            case 5:
                // Holding LockManager.lock while the keys are removed stops this edit from
                // interleaving with other code that synchronizes on the same object.
                LockManager.clearState(activity);
                synchronized (LockManager.lock) {
                    SharedPreferences preferences = activity.getSharedPreferences("balance_preferences", 0);
                    preferences.edit()
                            .remove("lock_enabled")
                            .remove("lock_pin_mode")
                            .remove("lock_salt")
                            .remove("lock_iterations")
                            .remove("lock_hash")
                            .remove("lock_attempts")
                            .remove("lock_locked_until")
                            .remove("lock_locked_until_wall")
                            .remove("lock_locked_boot")
                            .remove("lock_lockout_stage")
                            .apply();
                }
                // The in-memory locked flag is cleared only after the stored settings are gone.
                LockManager.locked = false;
                // The UI work is posted as code 6, because the steps that follow touch views,
                // toasts and widgets.
                activity.runOnUiThread(new LockTask(activity, 6));
                return;
            case 6:
                // The task arrives asynchronously, so it skips all UI work if the activity is
                // finishing or already destroyed by then.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.dismissProgress();
                    activity.lockPrompting = false;
                    activity.updateSecureFlag();
                    activity.syncLockView();
                    activity.showToast(R.string.lock_toast_disabled);
                    // Widgets are refreshed last, after the activity's own lock state has been
                    // updated.
                    BalanceWidgetProvider.update(activity);
                    return;
                }
                return;
            case 7:
                // Error counterpart of code 6: it ends the progress and prompting state but leaves
                // the lock settings untouched.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.dismissProgress();
                    activity.lockPrompting = false;
                    activity.showToast(R.string.lock_error_generic);
                    return;
                }
                return;
            case 8:
                activity.updateTotals(null, true);
                return;
            case 9:
                MainActivity.showDataDialog(this.activity);
                return;
            default:
                MainActivity.showDisplaySettings(this.activity);
                return;
        }
    }
}
