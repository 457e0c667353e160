/*
 * Click handler for the lock-setup dialog. It validates the two entries, then dismisses the dialog
 * and starts a BalanceLockTask on a new thread. The PIN mode is read from the shared array at
 * click time, so a mode switch after the listener was built is respected.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

public final class LockSubmitListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final CheckBox rememberOption;
    public final EditText firstInput;
    public final EditText secondInput;
    public final MainActivity activity;
    public final boolean flagEnabled;
    public final boolean[] isPin;

    public LockSubmitListener(AlertDialog dialog, CheckBox rememberOption, EditText firstInput, EditText secondInput, MainActivity activity, boolean flagEnabled, boolean[] isPin) {
        this.activity = activity;
        this.isPin = isPin;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.rememberOption = rememberOption;
        this.dialog = dialog;
        this.flagEnabled = flagEnabled;
    }

    @Override
    public void onClick(View view) {
        boolean isPin = this.isPin[0];
        String first = firstInput.getText().toString().trim();
        String second = secondInput.getText().toString().trim();
        // Both entries are trimmed first, so spaces alone count as empty. Checks run in order:
        // empty, then length of the first entry, then match. A too-short first entry reports the
        // length message even if the entries also differ.
        if (first.isEmpty() || second.isEmpty()) {
            activity.showToast(R.string.lock_validate_empty);
            return;
        }
        if (!LockManager.isValidLength(first, isPin)) {
            activity.showToast(isPin ? R.string.lock_validate_pin_length : R.string.lock_validate_password_length);
            return;
        }
        if (!first.equals(second)) {
            activity.showToast(R.string.lock_validate_mismatch);
            return;
        }
        // A missing remember checkbox means false.
        boolean rememberDevice = rememberOption != null && rememberOption.isChecked();
        dialog.dismiss();
        // lockPrompting and the progress display are set on the UI thread before the thread
        // starts, so the background task always begins with them already in place.
        activity.lockPrompting = true;
        activity.showProgress(activity.getString(R.string.lock_progress_saving));
        new Thread(new BalanceLockTask(activity, flagEnabled, first, isPin, rememberDevice)).start();
    }
}
