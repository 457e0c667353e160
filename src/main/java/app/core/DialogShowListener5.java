/*
 * Wires the positive button of an AlertDialog once it is shown. It attaches a MultiClickListener
 * for the calendar amount dialog in mode 0 and for the history dialog in any other mode.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

public final class DialogShowListener5 implements DialogInterface.OnShowListener {

    public DialogShowListener5(Object adapter, AlertDialog dlg, TextView hint, Object paramsMap, int action) {
        this.mode = action;
        this.owner = adapter;
        this.dialog = dlg;
        this.textView = hint;
        this.extra = paramsMap;
    }

    public final int mode;
    public final Object owner;
    public final AlertDialog dialog;
    public final TextView textView;
    public final Object extra;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                DateRangeCalendar cal = (DateRangeCalendar) owner;
                EditText amt = (EditText) textView;
                Spinner cur = (Spinner) extra;
                // getButton returns the button only after the dialog is shown, which is why this
                // happens in onShow. Replacing the click listener also removes AlertDialog's
                // automatic dismiss, so the dialog stays open unless the new listener closes it.
                Button save = dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE);
                save.setOnClickListener(
                        new MultiClickListener(cal, amt,
                                cur, dialog, 0));
                break;
            default:
                // Here owner must be a HistoryActivity and extra the LedgerEntry the button acts
                // on; the hint TextView is passed on to the listener.
                HistoryActivity h = (HistoryActivity) owner;
                LedgerEntry e = (LedgerEntry) extra;
                Button del = dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                del.setOnClickListener(
                        new MultiClickListener(h, textView,
                                dialog, e));
                break;
        }
    }
}
