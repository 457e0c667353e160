/*
 * Wires the OK button of the cash entry's date or time dialog once it is shown, so a bad pick
 * keeps the dialog open with its error. The date form combines the calendar's picked day with the
 * entry's current hour and minute; the time form combines the entry's current day with the
 * picker's hour and minute. HistoryDialogController.validateAndPickTime checks the result, hands
 * it to the TimeSetter and closes the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.LongConsumer;

public final class DialogShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        if (picker != null) {
            host.validateAndPickTime(dialog, error, DateRangeCalendar.fromMillis(current, host.rtlLayout), picker.getHour(), picker.getMinute(), picked);
            return;
        }
        Calendar now = Calendar.getInstance(Locale.US);
        now.setTimeInMillis(current);
        JalaliDate day = calendar.bounds[0] != null ? calendar.bounds[0] : currentDate;
        host.validateAndPickTime(dialog, error, day, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), picked);
    }
}
