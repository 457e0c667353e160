/*
 * Turns the dashboard's cash card on or off from the display dialog's checkbox. On the background
 * executor (kind 0) it stores the new state (the checkbox's state before the click, inverted)
 * under the CashLock class monitor; then, on the UI thread (kind 1), the checkbox shows the state
 * that is stored, a failed write putting it back, and takes clicks again, and the guard that
 * MultiClickListener mode 3 set is released.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.CheckBox;

import com.solnorel.balance.MainActivity;

public final class ValidationTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final boolean wasVisible;
    public final int kind;

    public ValidationTask(MainActivity activity, Context context, AlertDialog dialog, CheckBox checkBox,
            boolean wasVisible) {
        this(activity, context, dialog, checkBox, wasVisible, 0);
    }

    public ValidationTask(MainActivity activity, Context context, AlertDialog dialog, CheckBox checkBox,
            boolean wasVisible, int kind) {
        this.activity = activity;
        this.context = context;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.wasVisible = wasVisible;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            boolean shown = wasVisible;
            try {
                synchronized (CashLock.class) {
                    ContextHelper.prefs(context).edit().putBoolean("cash_enabled", !wasVisible).commit();
                }
                shown = !wasVisible;
            } catch (RuntimeException e) {
                Log.w("Balance", "cash setting not saved", e);
            }
            activity.runOnUiThread(new ValidationTask(activity, context, dialog, checkBox, shown, 1));
            return;
        }
        activity.lockInProgress = false;
        checkBox.setChecked(wasVisible);
        checkBox.setEnabled(true);
    }
}
