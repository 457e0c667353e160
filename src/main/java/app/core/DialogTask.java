/*
 * Runs one of two deferred continuations chosen by the constructor. Mode 0 continues the lock flow
 * behind a dialog on MainActivity. Any other mode applies the outcome of a BalanceView load. The
 * generic fields target, extra and data are cast back to the types each constructor stored, so
 * mode and constructor must agree. In mode 0 the task either builds a cash-dashboard enable or
 * disable dialog, or hands a ContextTask to runAfterUnlock with an UnlockResultHandler. In the
 * other mode it finishes the refresh counter, dismisses progress, pushes an accounts map into the
 * view and asks it to refresh.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.AbstractMap;
import java.util.LinkedHashMap;

public final class DialogTask implements Runnable {
    /**
     * Fixed by whichever constructor ran: 0 selects the lock-dialog branch and 1 the balance-view
     * branch.
     */
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object extra;
    public final boolean flag;
    public final Object data;
    public final Context context;
    public final boolean enable;

    /**
     * Builds the view-result task; data is later read as a map of String to Long, and holder may
     * be null.
     */
    public DialogTask(BalanceView target, SmsOnboarding extra, boolean flag, LinkedHashMap data, Context context, boolean enable) {
        this.mode = 1;
        this.target = target;
        this.extra = extra;
        this.flag = flag;
        this.data = data;
        this.context = context;
        this.enable = enable;
    }

    /**
     * Builds the lock-dialog task; flag picks the cash-dashboard dialog over the unlock path, and
     * enable picks the wording and the ContextTask argument.
     */
    public DialogTask(MainActivity target, AlertDialog extra, CheckBox data, boolean flag, boolean enable, Context context) {
        this.mode = 0;
        this.target = target;
        this.extra = extra;
        this.data = data;
        this.flag = flag;
        this.enable = enable;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                AlertDialog dialog = (AlertDialog) this.extra;
                CheckBox checkBox = (CheckBox) this.data;
                // Cleared before the dialog check, so a replaced dialog still releases the
                // lock-in-progress state.
                activity.lockInProgress = false;
                // Acts only if the dialog that started this task is still the current one;
                // otherwise the task ends with no effect.
                if (activity.currentDialog == dialog) {
                    // When locking cannot be shown now, the checkbox is re-enabled rather than
                    // left disabled.
                    if (!activity.canInteract()) {
                        checkBox.setEnabled(true);
                        return;
                    }
                    AlertDialog.Builder builder;
                    if (this.flag) {
                        Context appContext = activity.getApplicationContext();
                        // One ContextTask on the application context is shared by the positive
                        // button's DialogClickListener and the neutral button's
                        // ConfirmClickListener.
                        ContextTask task = new ContextTask(1, appContext, this.enable);
                        builder = new AlertDialog.Builder(activity)
                                .setTitle(this.enable ? R.string.cash_dashboard_enable_title : R.string.cash_dashboard_disable_title)
                                .setMessage(this.enable ? R.string.cash_dashboard_enable_message : R.string.cash_dashboard_disable_message)
                                .setPositiveButton(this.enable ? R.string.cash_dashboard_enable : R.string.cash_dashboard_disable, new DialogClickListener(activity, task, 2))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setNeutralButton(this.enable ? R.string.cash_dashboard_show_review : R.string.cash_dashboard_review_cash, new ConfirmClickListener(activity, this.enable, task));
                        activity.showDialog(builder.create());
                        return;
                    }
                    // The unlock path uses the context given at construction, not the application
                    // context.
                    ContextTask unlockTask = new ContextTask(0, this.context, this.enable);
                    UnlockResultHandler resultHandler = new UnlockResultHandler(activity, dialog, checkBox, this.enable);
                    activity.runGuarded(unlockTask, resultHandler);
                    return;
                }
                return;
            }
            default: {
                BalanceView view = (BalanceView) this.target;
                SmsOnboarding holder = (SmsOnboarding) this.extra;
                LinkedHashMap<String, Long> result = (LinkedHashMap<String, Long>) this.data;
                AbstractMap<String, Long> visibleAccounts = view.visibleAccounts;
                MainActivity activity = view.activity;
                // Nothing is touched once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    LinkedHashMap<String, Long> locked;
                    if (holder != null) {
                        holder.finish(true);
                    }
                    activity.dismissProgress();
                    if (this.flag) {
                        view.resetCommitments(true);
                    }
                    locked = result;
                    // An empty result falls back to a copy of the visible accounts unless flag is
                    // set; e.g. result {} with visibleAccounts {a=5} and flag false shows {a=5},
                    // while flag true shows the empty map.
                    if (result.isEmpty() && !this.flag && !visibleAccounts.isEmpty()) {
                        locked = new LinkedHashMap<>(visibleAccounts);
                    }
                    // The scan_inbox_failed string is always the message passed here.
                    view.setData(this.context, activity.getString(R.string.scan_inbox_failed), locked);
                    if (this.flag) {
                        // With flag set, the commitments reset above is paired with a failure
                        // toast.
                        activity.showToast(R.string.toast_reset_failed);
                    }
                    view.onRefreshComplete(this.enable);
                }
                break;
            }
        }
    }
}
