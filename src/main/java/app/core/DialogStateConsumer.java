/*
 * Receives a Boolean outcome for a MainActivity dialog. Success closes the dialog, and failure
 * re-enables the input field and confirm button so the user can retry. Results are ignored unless
 * this dialog is still the activity's currentDialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solnorel.balance.MainActivity;

import java.util.function.Consumer;

public final class DialogStateConsumer implements Consumer {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText inputField;
    public final View confirmButton;

    public DialogStateConsumer(MainActivity activity, AlertDialog dialog, EditText inputField, View confirmButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.inputField = inputField;
        this.confirmButton = confirmButton;
    }

    @Override
    public final void accept(Object obj) {
        // The raw Consumer casts its argument, so a non-Boolean throws ClassCastException and null
        // throws NullPointerException on unboxing.
        boolean success = ((Boolean) obj).booleanValue();

        AlertDialog current = activity.currentDialog;
        AlertDialog own = dialog;

        // Ignore results for a dialog that is no longer shown
        if (current != own) {
            return;
        }
        if (success) {
            own.dismiss();
            return;
        }
        inputField.setEnabled(true);
        confirmButton.setEnabled(true);
    }
}
