/*
 * Handles the confirm click of a time or date dialog in one of two modes fixed by the constructor:
 * the TimePicker constructor sets mode 0 and the DateRangeCalendar constructor sets mode 1. In either
 * mode, an unchanged choice whose time is not in the future just dismisses the dialog. Any other
 * choice goes to HistoryDialogController.validateAndPickTime with the dialog, label and callback.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public final class TimePickerClickListener implements View.OnClickListener {
    public final int mode;
    public final HistoryDialogController parent;
    public final Object source;
    public final Object target;
    public final long time;
    public final AlertDialog dialog;
    public final TextView label;
    public final TimeSetter callback;

    public TimePickerClickListener(long time, DateRangeCalendar source, TimeSetter callback,
                                   HistoryDialogController parent, JalaliDate target,
                                   AlertDialog dialog, TextView label) {
        mode = 1;
        this.parent = parent;
        this.source = source;
        this.time = time;
        this.target = target;
        this.dialog = dialog;
        this.label = label;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                TimePicker picker = (TimePicker) source;
                Calendar calendar = (Calendar) target;
                picker.clearFocus();
                // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so this compares the
                // picker's clock time with the one in target.
                if (picker.getHour() == calendar.get(11) && picker.getMinute() == calendar.get(12) && time <= System.currentTimeMillis()) {
                    dialog.dismiss();
                    return;
                } else {
                    HistoryDialogController host = parent;
                    // The date comes from time and not from the picker, so in this mode only the
                    // hour and minute change.
                    JalaliDate picked = DateRangeCalendar.fromMillis(time, host.rtlLayout);
                    host.validateAndPickTime(dialog, label, picked, picker.getHour(), picker.getMinute(), callback);
                    return;
                }
            }
            default: {
                DateRangeCalendar calendar = (DateRangeCalendar) source;
                JalaliDate jalali = (JalaliDate) target;
                // The first element of bounds is compared with target and is passed on as the
                // chosen date.
                JalaliDate bound = calendar.bounds[0];
                Calendar instance = Calendar.getInstance(Locale.US);
                long time = this.time;
                instance.setTimeInMillis(time);
                boolean sameDate = jalali.isSameDate(bound);
                if (sameDate && time <= System.currentTimeMillis()) {
                    dialog.dismiss();
                    return;
                } else {
                    // Hour and minute keep the values from time, so in this mode only the date
                    // changes.
                    int hour = instance.get(11);
                    int minute = instance.get(12);
                    parent.validateAndPickTime(dialog, label, bound, hour, minute, callback);
                    return;
                }
            }
        }
    }

    public TimePickerClickListener(long time, TimeSetter callback, HistoryDialogController parent,
                                   AlertDialog dialog, TextView label, TimePicker source,
                                   Calendar target) {
        mode = 0;
        this.parent = parent;
        this.source = source;
        this.target = target;
        this.time = time;
        this.dialog = dialog;
        this.label = label;
        this.callback = callback;
    }
}
