/*
 * Dispatches a click to one of five dialog actions, chosen by the mode fixed at construction. The
 * untyped target, view, extra and dialog fields are cast to different types in each branch, so the
 * objects passed in must match the mode or onClick throws ClassCastException. The jump branch
 * clamps the typed year and the chosen month into the calendar's range before refreshing it. The
 * save and amount branches disable the dialog's controls first and then hand the work to a
 * background thread or to the activity. The toggle branch flips the checkbox before it checks the
 * lock.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.ArrayList;

/**
 * Click listener shared by several dialogs.
 *  mode 0: applies the year and month typed into the jump dialog of a DateRangeCalendar.
 *  mode 1: starts saving the history entry and locks the dialog while it runs.
 *  mode 2: clears the pending list and redraws it.
 *  mode 3: toggles a checkbox and runs the matching task in the background.
 *  other: validates the typed amount and runs the task after unlocking.
 */
public final class MultiClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; 0 to 3 have their own branches, and every other value falls
     * to the amount branch.
     */
    public final int mode;
    public final Object target;
    public final Object view;
    public final Object extra;
    /**
     * Typed as KeyEvent.Callback so it can hold either an AlertDialog or, in mode 2, the summary
     * TextView; both implement that interface.
     */
    public final KeyEvent.Callback dialog;

    /**
     * Stores the references unchecked; nothing is cast until onClick runs, so a wrong pairing of
     * objects and mode only fails on the click.
     */
    public MultiClickListener(Object target, Object view, Object extra, KeyEvent.Callback dialog, int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
        this.extra = extra;
        this.dialog = dialog;
    }

    /**
     * Fixes mode 1 and takes its four objects in typed form, so the casts in that branch always
     * succeed.
     */
    public MultiClickListener(HistoryActivity activity,
                       TextView statusText,
                       AlertDialog dialog,
                       LedgerEntry entry) {
        this.mode = 1;
        this.target = activity;
        this.view = statusText;
        this.dialog = dialog;
        this.extra = entry;
    }


    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:{
                DateRangeCalendar self = (DateRangeCalendar) target;
                EditText yearField = (EditText) view;
                Spinner monthField = (Spinner) extra;
                AlertDialog dialog = (AlertDialog) this.dialog;
                // The field's length is only a capacity hint; the builder keeps just the digits
                // that survive the loop.
                StringBuilder digits = new StringBuilder(yearField.getText().length());
                // Persian digits are turned into ASCII digits; anything else is dropped.
                for (char c : yearField.getText().toString().trim().toCharArray()) {
                    if (c >= '\u06F0' && c <= '\u06F9') {
                        digits.append((char) ('0' + c - '\u06F0'));
                    } else if (c >= '0' && c <= '9') {
                        digits.append(c);
                    }
                }
                // Bounds come from the calendar's min and max dates when set, otherwise from a
                // wide default range picked by the jalali flag. For example, a Gregorian calendar
                // with no limits clamps a typed 2500 to 2100 and 1800 to 1900.
                int low = self.minDate == null
                        ? (self.jalali ? 1100 : 1900)
                        : self.minDate.year;
                int high = self.maxDate == null
                        ? (self.jalali ? 1700 : 2100)
                        : self.maxDate.year;
                try {
                    // With no digits at all, or more digits than an int holds, parseInt throws. A
                    // readable year is clamped, so 1350 on a jalali calendar with no limits stays
                    // 1350.
                    self.shownYear = Math.max(low, Math.min(high, Integer.parseInt(digits.toString())));
                } catch (NumberFormatException ignored) {
                    // An unreadable year keeps the year shown so far.
                }
                // Months are limited only in the boundary years: when the shown year equals
                // minDate's year, months before minDate.month are refused, and likewise after
                // maxDate.month. The spinner position is zero-based, so with maxDate in month 5 of
                // the shown year, position 9 (month 10) becomes month 5.
                int monthLow = self.minDate != null && self.shownYear == self.minDate.year ? self.minDate.month : 1;
                int monthHigh = self.maxDate != null && self.shownYear == self.maxDate.year ? self.maxDate.month : 12;
                self.shownMonth = Math.max(monthLow, Math.min(monthField.getSelectedItemPosition() + 1, monthHigh));
                // The dialog is dismissed before refresh, so the calendar is redrawn with the new
                // year and month already stored.
                dialog.dismiss();
                self.refresh();
                break;
            }
            case 1:{
                HistoryActivity activity = (HistoryActivity) target;
                TextView statusText = (TextView) view;
                AlertDialog dialog = (AlertDialog) this.dialog;
                LedgerEntry done = (LedgerEntry) extra;
                // Hides any earlier error, then makes the dialog uncancelable and disables both
                // buttons so the entry can't be sent twice; ProgressConsumer enables them again on
                // a nonzero result.
                statusText.setVisibility(View.GONE);
                dialog.setCancelable(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                // Progress callbacks are ignored once the dialog is no longer showing.
                ProgressConsumer progress = new ProgressConsumer(activity, dialog, statusText);

                // The activity's save generation at click time is captured and passed to the task,
                // and the thread starts only while that generation is still current.
                int generation = activity.saveGeneration;
                if (activity.isCurrentGeneration(generation)) {
                    Context context = activity.getApplicationContext();
                    new Thread(new BackgroundTask2(activity, generation, context, done, progress, 0),
                            "cash-history-save")
                            .start();
                }
                break;
            }
            case 2:{
                HistoryActivity activity = (HistoryActivity) target;
                ArrayList pending = (ArrayList) view;
                LinearLayout monthsLayout = (LinearLayout) extra;
                TextView summaryView = (TextView) dialog;
                // The list is cleared in place, so every holder of this same list sees it empty;
                // the redraw then uses that list together with the layout and summary view.
                pending.clear();
                activity.renderList(monthsLayout, pending, summaryView);
                break;
            }
            case 3:{
                MainActivity activity = (MainActivity) target;
                CheckBox visible = (CheckBox) view;
                Context context = (Context) extra;
                AlertDialog dialog = (AlertDialog) this.dialog;
                // The checkbox is flipped before the lock check, so it changes even when no task
                // starts; the click has already toggled it, so wasVisible is the state the tap asked
                // for, which ValidationTask gets.
                boolean wasVisible = visible.isChecked();
                visible.setChecked(!wasVisible);
                // lockInProgress is set on the UI thread before the task is queued, so a second
                // click can't start another task; the checkbox is disabled so it can't be toggled
                // meanwhile.
                if (!activity.lockInProgress && activity.canInteract()) {
                    activity.lockInProgress = true;
                    visible.setEnabled(false);
                    MainActivity.BACKGROUND_EXECUTOR.execute(
                            new ValidationTask(activity, context, dialog, visible, wasVisible));
                }
                break;
            }
            default:{
                MainActivity activity = (MainActivity) target;
                EditText amountField = (EditText) view;
                View deleteButton = (View) extra;
                AlertDialog dialog = (AlertDialog) this.dialog;
                if (!activity.lockInProgress && activity.canInteract()) {
                    // A null from AmountFormatter.parse means the text is not a usable amount; the
                    // error goes on the field and the dialog stays open and editable.
                    Long amount = AmountFormatter.parse(activity, amountField.getText().toString());
                    if (amount == null) {
                        amountField.setError(activity.getString(R.string.cash_dashboard_amount_error));
                        break;
                    }
                    Context context = activity.getApplicationContext();
                    // Both controls are disabled before the task is queued, and
                    // DialogStateConsumer receives the dialog and both controls so it can act on
                    // them afterwards.
                    amountField.setEnabled(false);
                    deleteButton.setEnabled(false);
                    activity.runGuarded(
                            new ActionRunnable2(context, amount, 10),
                            new DialogStateConsumer(activity, dialog, amountField, deleteButton));
                }
                break;
            }
        }
    }
}
