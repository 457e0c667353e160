/*
 * Checks a tap on the display dialog's "Show cash on dashboard" box before anything is stored;
 * checked is the state the tap asked for (MultiClickListener mode 3 has put the box back). On the
 * background executor (kind 0) it reads the stored cash setting: when the tap asks to change it,
 * DialogTask mode 0 asks to confirm ("Turn on cash?" / "Turn off cash?"); when the stored setting
 * already is the one asked for, DialogTask takes the guarded path that only brings the box in
 * line. A failed read comes back as kind 1 on the UI thread: the box keeps its earlier state and
 * takes clicks again, and the guard that MultiClickListener mode 3 set is released.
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
    public final boolean checked;
    public final int kind;

    public ValidationTask(MainActivity activity, Context context, AlertDialog dialog, CheckBox checkBox,
            boolean checked) {
        this(activity, context, dialog, checkBox, checked, 0);
    }

    public ValidationTask(MainActivity activity, Context context, AlertDialog dialog, CheckBox checkBox,
            boolean checked, int kind) {
        this.activity = activity;
        this.context = context;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.checked = checked;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            boolean enable = checked;
            try {
                boolean stored = AccountKeys.isEnabled(context);
                activity.runOnUiThread(new DialogTask(activity, dialog, checkBox, stored != enable, enable, context));
            } catch (RuntimeException e) {
                Log.w("Balance", "cash setting unreadable", e);
                activity.runOnUiThread(new ValidationTask(activity, context, dialog, checkBox, checked, 1));
            }
            return;
        }
        activity.lockInProgress = false;
        checkBox.setChecked(!checked);
        checkBox.setEnabled(true);
    }
}
