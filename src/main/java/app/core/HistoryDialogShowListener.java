/*
 * Wires the history dialog's buttons in onShow, because AlertDialog's getButton returns its
 * buttons only once the dialog exists. Replacing the button views' click listeners bypasses the
 * dialog's own dismiss-on-click. The positive button submits through DialogSubmitListener mode 0
 * and the neutral button through mode 1. The negative button uses DismissClickListener with the
 * shared saving flag. Every listener receives the same saving and running AtomicBooleans, so they
 * all see one state.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HistoryDialogShowListener implements DialogInterface.OnShowListener {

    public final HistoryActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final BalanceSnapshot snapshot;
    public final AtomicBoolean saving;
    public final AtomicBoolean running;

    public HistoryDialogShowListener(HistoryActivity activity, AlertDialog dialog,
                                     EditText input, BalanceSnapshot snapshot,
                                     AtomicBoolean saving, AtomicBoolean running) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.snapshot = snapshot;
        this.saving = saving;
        this.running = running;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogSubmitListener(activity, dialog, input, snapshot, saving, running, 0));
        View neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button exists only if the dialog was built with one, so it is wired only
        // when present.
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new DialogSubmitListener(activity, dialog, input, snapshot, saving, running, 1));
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(saving, dialog, 0));
    }

}
