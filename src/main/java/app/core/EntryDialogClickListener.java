/*
 * Handles the buttons of the history entry dialog, one mode per button, all acting on the shared
 * HistoryEntryDialog state such as its tags, dateMillis, lock flag and request counter. The date
 * and time modes each build a picker dialog with an error view and give the current dateMillis and
 * a TimeSetter for the owner to a DialogShowListener that runs when the dialog appears. The save
 * mode validates on the UI thread, marks the owner locked and busy, and only then starts a
 * CashSaveTask on its own thread.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnorel.balance.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Click listener of the history entry dialog.
 *  mode 0: keeps the collected tags, clears the tag input and redraws the tags.
 *  mode 1: opens the date picker dialog.
 *  mode 2: opens the time picker dialog.
 *  mode 3: validates the entry and saves it on a background thread.
 *  other: shows the recovery draft if there is one, else dismisses the dialog.
 */
public final class EntryDialogClickListener implements View.OnClickListener {
    /**
     * Shared by every mode; each branch reads and changes the owner's fields directly.
     */
    public final HistoryEntryDialog owner;
    public final int mode;

    public EntryDialogClickListener(HistoryEntryDialog dialog, int mode) {
        this.mode = mode;
        this.owner = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:{
                HistoryEntryDialog self = owner;
                // The kept tags are collected before tags is cleared and then copied back into the
                // same list object, so any other holder of tags sees the update.
                ArrayList<String> kept = self.collectTags();
                self.tags.clear();
                self.tags.addAll(kept);
                self.tagInput.setText("");
                self.renderTags();
                break;
            }
            case 1:{
                HistoryEntryDialog self = owner;
                HistoryDialogController host = self.host;
                long current = self.dateMillis;
                TimeSetter picked = new TimeSetter(self);
                // Converts the stored timestamp into a JalaliDate in the calendar system chosen
                // by host.rtlLayout, used as the picker's starting date.
                JalaliDate currentDate = DateRangeCalendar.fromMillis(current, host.rtlLayout);
                DateRangeCalendar calendar = new DateRangeCalendar(host.activity,
                        host.rtlLayout,
                        currentDate,
                        null,
                        JalaliDate.today(host.rtlLayout),
                        new DateChangeListener(host, 0));
                LinearLayout container = calendar.buildLayout();
                TextView error = host.addErrorView(container);
                // The OK button has no listener at build time; the dialog, calendar and error view
                // go to a DialogShowListener that runs once the dialog is shown.
                AlertDialog dateDialog = new AlertDialog.Builder(host.activity)
                        .setTitle(R.string.cash_history_choose_date)
                        .setView(container)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.lock_cancel, null)
                        .create();
                dateDialog.setOnShowListener(new DialogShowListener(current, calendar, picked, host, currentDate, dateDialog, error));
                host.registerDialog(dateDialog, null);
                break;
            }
            case 2:{
                HistoryEntryDialog self = owner;
                HistoryDialogController host = self.host;
                long current = self.dateMillis;
                TimeSetter picked = new TimeSetter(self);
                // Locale.US yields a Gregorian calendar, so HOUR_OF_DAY and MINUTE come from the
                // stored timestamp in the default time zone.
                Calendar time = Calendar.getInstance(Locale.US);
                time.setTimeInMillis(current);
                Activity activity = host.activity;
                TimePicker picker = new TimePicker(activity);
                // The picker starts at the stored hour and minute; the rest of the timestamp stays
                // in the time Calendar, which is passed on to DialogShowListener.
                picker.setIs24HourView(true);
                picker.setHour(time.get(Calendar.HOUR_OF_DAY));
                picker.setMinute(time.get(Calendar.MINUTE));
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(picker);
                TextView error = host.addErrorView(content);
                // The error view gets 24 dp of horizontal padding, converted to pixels with
                // UiFactory.dp.
                error.setPadding(UiFactory.dp(activity, 24.0F), 0, UiFactory.dp(activity, 24.0F), 0);
                // The content sits in a ScrollView so the picker and error can scroll when the
                // dialog is short of space.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(content);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.cash_history_choose_time)
                        .setView(scroll)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.lock_cancel, null)
                        .create();
                dialog.setOnShowListener(
                        new DialogShowListener(current, picked, host, dialog, error, picker, time));
                host.registerDialog(dialog, null);
                break;
            }
            case 3:{
                HistoryEntryDialog self = owner;
                // A click is ignored when the dialog is no longer active or a save is already
                // running; locked is set further down and blocks a second save.
                if (!self.isActive() || self.locked) {
                    break;
                }
                self.statusText.setVisibility(View.GONE);
                // A null from parseSignedAmount means the amount can't be used; the field shows
                // the error and takes focus, and nothing is locked.
                Long amount = self.parseSignedAmount();
                if (amount == null) {
                    self.amountInput.setError(self.host.activity.getString(R.string.cash_history_invalid_amount));
                    self.amountInput.requestFocus();
                    break;
                }
                // A date later than the current wall-clock time is refused with a status message,
                // before anything is locked.
                if (self.dateMillis > System.currentTimeMillis()) {
                    HistoryDialogController.setTextAndShow(self.statusText, R.string.cash_history_future);
                    break;
                }
                // locked stops repeated clicks, requestId is advanced, and the pending refreshTask
                // callback is removed from the handler before the busy state is shown.
                self.locked = true;
                self.requestId++;
                self.handler.removeCallbacks(self.refreshTask);
                self.setBusy(true);
                // Date, note and tags are read here on the UI thread, because Android views must
                // not be touched from the save thread.
                long time = self.dateMillis;
                LoadResult snapshot = new LoadResult(self.noteInput.getText().toString(), self.collectTags());
                Context context = self.host.activity.getApplicationContext();
                new Thread(new CashSaveTask(self, context, time, amount, snapshot), "cash-save").start();
                break;
            }
            default:{
                HistoryEntryDialog self = owner;
                // With a recovery draft and a host that can show a dialog, the draft is shown only
                // if this dialog is still the host's session, and otherwise the click does
                // nothing. Without a draft, or when the host can't show a dialog, this dialog is
                // dismissed.
                if (self.recoveryDraft != null && self.host.canShowDialog()) {
                    HistoryRow recover = self.recoveryDraft;
                    if (recover != null && self.host.session == self) {
                        self.host.show(recover, null);
                    }
                } else {
                    self.dialog.dismiss();
                }
                break;
            }
        }
    }

}
