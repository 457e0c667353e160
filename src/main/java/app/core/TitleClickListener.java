/*
 * Click on a DateRangeCalendar's month title (mode 0): opens a small dialog to jump to another
 * month, with the shown year in a number field and the months of the calendar's system in a
 * spinner. Its OK button (DialogShowListener5 mode 0, MultiClickListener mode 0) clamps the choice
 * into the calendar's range and redraws the calendar.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

public final class TitleClickListener implements View.OnClickListener {
    public final DateRangeCalendar calendar;
    public final int mode;

    public TitleClickListener(DateRangeCalendar calendar, int mode) {
        this.calendar = calendar;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        DateRangeCalendar cal = calendar;
        Context context = cal.context;
        EditText year = new EditText(context);
        year.setInputType(InputType.TYPE_CLASS_NUMBER);
        year.setSingleLine(true);
        year.setText(cal.persianDigits ? HistoryActivity.localizeNumber(cal.shownYear)
                : Integer.toString(cal.shownYear));
        String[] months = new String[12];
        for (int m = 1; m <= 12; m++) months[m - 1] = JalaliDate.monthName(m, cal.jalali, cal.persianDigits);
        Spinner month = new Spinner(context);
        month.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, months));
        month.setSelection(cal.shownMonth - 1);
        LinearLayout content = UiFactory.verticalLayout(context);
        content.setPadding(UiFactory.dp(context, 24), UiFactory.dp(context, 8), UiFactory.dp(context, 24), 0);
        content.addView(year);
        content.addView(month);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.history_jump_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.lock_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogShowListener5(cal, dialog, year, month, 0));
        dialog.show();
    }
}
