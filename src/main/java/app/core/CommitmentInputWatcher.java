/*
 * Revalidates a two-field code dialog on every edit, reformatting the first field and enabling the
 * dialog's positive button only while the activity accepts the input.
 */
package app.core;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solnorel.balance.CommitmentsActivity;

public final class CommitmentInputWatcher implements TextWatcher {
    public final CommitmentsActivity activity;
    public final EditText pinField;
    public final AlertDialog dialog;
    public final EditText confirmField;
    /**
     * flags is shared by reference and flags[0] is read on each edit, so a mode change made
     * elsewhere applies from the next keystroke.
     */
    public final boolean[] flags;

    public CommitmentInputWatcher(CommitmentsActivity activity, EditText pinField, AlertDialog dialog, EditText confirmField, boolean[] flags) {
        this.activity = activity;
        this.pinField = pinField;
        this.dialog = dialog;
        this.confirmField = confirmField;
        this.flags = flags;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        long[] intervals = CommitmentsActivity.REMINDER_OFFSETS;
        // Formatting runs before validation, so isInputValid sees the formatted text. Button -1 is
        // the positive button.
        this.activity.formatAmountField(this.pinField);
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(this.activity.isInputValid(this.pinField, this.confirmField, this.flags[0]));
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
