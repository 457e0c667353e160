/*
 * Wires the OK button of the cash entry's date or time dialog once it is shown, so a bad pick
 * keeps the dialog open with its error: TimePickerClickListener in its time (picker) or date
 * (calendar) mode checks the pick through HistoryDialogController.validateAndPickTime, which hands
 * it to the TimeSetter and closes the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.function.LongConsumer;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final long current;
    public final DateRangeCalendar calendar;
    public final LongConsumer picked;
    public final HistoryDialogController host;
    public final JalaliDate currentDate;
    public final AlertDialog dialog;
    public final TextView error;
    public final TimePicker picker;
    public final Calendar time;

    public DialogShowListener(long current, DateRangeCalendar calendar, LongConsumer picked, HistoryDialogController host, JalaliDate currentDate, AlertDialog dialog, TextView error) {
        this.current = current;
        this.calendar = calendar;
        this.picked = picked;
        this.host = host;
        this.currentDate = currentDate;
        this.dialog = dialog;
        this.error = error;
        this.picker = null;
        this.time = null;
    }

    public DialogShowListener(long current, LongConsumer picked, HistoryDialogController host, AlertDialog dialog, TextView error, TimePicker picker, Calendar time) {
        this.current = current;
        this.calendar = null;
        this.picked = picked;
        this.host = host;
        this.currentDate = null;
        this.dialog = dialog;
        this.error = error;
        this.picker = picker;
        this.time = time;
    }

    @Override
    public final void onShow(DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(picker != null
                ? new TimePickerClickListener(current, (TimeSetter) picked, host, dialog, error, picker, time)
                : new TimePickerClickListener(current, calendar, (TimeSetter) picked, host, currentDate, dialog, error));
    }
}
