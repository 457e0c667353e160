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

public final class FilterDialogShowListener implements DialogInterface.OnShowListener {
    public final int variant;
    public final HistoryActivity activity;
    public final AlertDialog dialog;
    public final Object payload;

    public FilterDialogShowListener(int variant, AlertDialog dialog, HistoryActivity activity, Object payload) {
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
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new HistoryClickListener(3, dialog, this.activity, calendarView));
                return;
            default:
                LinkedHashSet linkedHashSet = (LinkedHashSet) this.payload;
                // The positive button starts disabled here and nothing in this listener enables it
                // again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new HistoryClickListener(0, dialog, this.activity, linkedHashSet));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DialogClickListener(this.activity, dialog, 6));
                return;
        }
    }
}
