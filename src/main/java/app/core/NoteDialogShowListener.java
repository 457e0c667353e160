/*
 * Wires the three buttons of a history entry dialog once it is shown, because AlertDialog buttons
 * exist only after show. The positive button gets a ConfirmClickListener carrying all the entry
 * state. The neutral button, if any, gets a kind 8 DialogClickListener tied to the input. The
 * negative button gets a DismissClickListener that shares the busy flag with confirmation.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NoteDialogShowListener implements DialogInterface.OnShowListener {
    public final HistoryActivity activity;
    public final AlertDialog dialog;
    public final DialogSetupTask tagTask;
    public final LinearLayout layout;
    public final TextView label;
    public final LedgerEntry holder;
    public final EditText input;
    public final ArrayList tags;
    public final AtomicBoolean busy;
    public final AtomicBoolean done;

    public NoteDialogShowListener(DialogSetupTask tagTask, LedgerEntry holder, AlertDialog dialog, EditText input, LinearLayout layout, TextView label, HistoryActivity activity, ArrayList tags, AtomicBoolean busy, AtomicBoolean done) {
        this.activity = activity;
        this.dialog = dialog;
        this.tagTask = tagTask;
        this.layout = layout;
        this.label = label;
        this.holder = holder;
        this.input = input;
        this.tags = tags;
        this.busy = busy;
        this.done = done;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Setting a listener on the button itself replaces AlertDialog's automatic dismiss for
        // that button.
        dialog.getButton(-1).setOnClickListener(new ConfirmClickListener(this.tagTask, this.holder, dialog, input, this.layout, this.label, this.activity, this.tags, busy, this.done));
        View neutralButton = dialog.getButton(-3);
        // Button -3 (neutral) is optional and null-checked, while -1 and -2 are used without a
        // check.
        if (neutralButton != null) {
            neutralButton.setOnClickListener(new DialogClickListener(input, neutralButton, 8));
        }
        dialog.getButton(-2).setOnClickListener(new DismissClickListener(busy, dialog, 1));
    }
}
