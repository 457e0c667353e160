/*
 * Receives whether a cash-dashboard change from the settings dialog was applied. While that dialog
 * is still the current one, the checkbox shows the resulting state and can be used again.
 */
package app.core;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.solnorel.balance.MainActivity;

import java.util.function.Consumer;

public final class UnlockResultHandler implements Consumer {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final boolean enable;

    public UnlockResultHandler(MainActivity activity, AlertDialog dialog, CheckBox checkBox, boolean enable) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.enable = enable;
    }

    @Override
    public final void accept(Object applied) {
        if (activity.currentDialog != dialog) return;
        checkBox.setChecked((Boolean) applied ? enable : !enable);
        checkBox.setEnabled(true);
    }
}
