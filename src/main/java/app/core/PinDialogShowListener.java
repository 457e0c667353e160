/*
 * Runs when the lock-setup dialog appears and puts a LockSubmitListener on its positive button, so
 * the dialog stays open until both entries pass the checks.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solnorel.balance.MainActivity;

public final class PinDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final CheckBox fingerprint;
    public final EditText codeInput;
    public final EditText confirmInput;
    public final MainActivity activity;
    public final boolean changeMode;
    /**
     * One-element array passed by reference, so a later change to pinMode[0] by its holder is
     * still seen by the LockSubmitListener built from it.
     */
    public final boolean[] pinMode;

    public PinDialogShowListener(AlertDialog dialog, CheckBox fingerprint, EditText codeInput, EditText confirmInput, MainActivity activity, boolean changeMode, boolean[] pinMode) {
        this.dialog = dialog;
        this.fingerprint = fingerprint;
        this.codeInput = codeInput;
        this.confirmInput = confirmInput;
        this.activity = activity;
        this.changeMode = changeMode;
        this.pinMode = pinMode;
    }

    /**
     * Runs on each show of the dialog, so each show installs a fresh LockSubmitListener built from
     * the same fields.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown. A listener set on the button itself
        // takes the place of AlertDialog's automatic dismiss, which leaves closing to
        // LockSubmitListener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new LockSubmitListener(dialog, fingerprint, codeInput, confirmInput, activity, changeMode, pinMode));
    }
}
