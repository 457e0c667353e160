/*
 * Wires the buttons of an AlertDialog once it is shown, because AlertDialog.getButton returns the
 * buttons only after the dialog has been created. Variant 0 hands the payload, a DateRangeCalendar, to
 * a HistoryClickListener on the positive button. Any other variant treats the payload as a
 * LinkedHashSet, starts with the positive button disabled and routes the positive and neutral
 * buttons to their own listeners.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.HistoryActivity;

import java.util.LinkedHashSet;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int variant;
    public final HistoryActivity activity;
    public final AlertDialog dialog;
    public final Object payload;

    public DialogShowListener3(int variant, AlertDialog dialog, HistoryActivity activity, Object payload) {
        this.variant = variant;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.variant) {
            case 0:
                DateRangeCalendar calendarView = (DateRangeCalendar) this.payload;
                AlertDialog alertDialog = this.dialog;
                alertDialog.getButton(-1).setOnClickListener(new HistoryClickListener(3, alertDialog, this.activity, calendarView));
                return;
            default:
                LinkedHashSet linkedHashSet = (LinkedHashSet) this.payload;
                AlertDialog alertDialog2 = this.dialog;
                // -1 is DialogInterface.BUTTON_POSITIVE and -3 is BUTTON_NEUTRAL; the positive
                // button starts disabled here and nothing in this listener enables it again.
                alertDialog2.getButton(-1).setEnabled(false);
                alertDialog2.getButton(-1).setOnClickListener(new HistoryClickListener(0, alertDialog2, this.activity, linkedHashSet));
                alertDialog2.getButton(-3).setOnClickListener(new DialogClickListener(this.activity, alertDialog2, 6));
                return;
        }
    }
}
