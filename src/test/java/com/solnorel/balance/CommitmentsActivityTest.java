/*
 * Commitments: one saved through the editor's save click is stored, read back and listed on the
 * commitments screen; a monthly series counted in Jalali months ends on the clamped day; its
 * reminder alarm rings the lead time before the first due; a reminder whose time has passed is
 * shown once and the alarm moves on to the next due. On the screen as the app starts it: delete
 * after the confirmation, a due paid and back, one due's own amount (the dashboard card's "To pay"
 * following each), the reminder's tap opening at its due, the manage list, an edit raising the version, the editor
 * refusing an empty title or amount and taking a reminder lead time in hours; and the dashboard card gone with its setting off.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.AppSupport;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.CashLock;
import app.core.CheckedChangeHandler;
import app.core.LoadResult;
import app.core.LockManager;
import app.core.SmsInboxProvider;
import app.core.UiFactory;
import app.core.CommitmentSaveListener;
import app.core.EditorRegistry;
import app.core.JalaliDate;
import app.core.ResultCallback;
import app.core.StopSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CommitmentsActivityTest {
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000. It is used to build and check reminder lead
     * times.
     */
    static final long DAY = 86_400_000L;
    Context context;

    /**
     * Runs before every test. It installs AndroidKeyStoreStandIn and sets the static
     * EditorRegistry.source back to null, so no earlier test's value carries over.
     */
    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        EditorRegistry.source = null;
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and idling the main looper each round, for roughly 5 s
     * in all. It then asserts the condition, so a condition still false at that point fails the
     * test. If the condition is already true, no idle happens.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. EditText and
     * CheckBox are TextViews too, so they also match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * An EditText that is never placed in a layout, holding the given text. It lets a save
     * listener be fed form values without building the editor dialog.
     */
    static EditText field(Context context, String text) {
        EditText field = new EditText(context);
        field.setText(text);
        return field;
    }

    @Test public void savedCommitmentIsListedAndItsReminderScheduled() throws Exception {
        // setup() takes the activity through create, start and resume.
        CommitmentsActivity activity = Robolectric.buildActivity(CommitmentsActivity.class).setup().get();
        // 31 Shahrivar of next Jalali year, monthly, three dues, reminder one day (unit 2) before.
        LocalDate now = LocalDate.now();
        // Next Jalali year, found by converting today's Gregorian date to Jalali and adding one,
        // so every due lies in the future.
        int year = JalaliDate.fromGregorian(now.getYear(), now.getMonthValue(), now.getDayOfMonth()).year + 1;
        ZoneId zone = ZoneId.systemDefault();
        CheckBox reminder = new CheckBox(activity);
        reminder.setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The listener is built with its inputs and clicked directly with a null view, which runs
        // the editor's save without any button.
        new CommitmentSaveListener(CalendarType.JALALI, null, dialog, reminder, field(activity, "1"), field(activity, "3"),
                field(activity, "Rent"), field(activity, "500"), activity, zone, new int[]{2}, new int[]{3}, new int[]{0},
                new EditText[]{field(activity, "" + year), field(activity, "6"), field(activity, "31")}, null, new boolean[]{true}).onClick(null);

        List<CalendarConverter> stored = CashLock.loadCommitments(context);
        assertEquals(1, stored.size());
        CalendarConverter record = stored.get(0);
        // The saved record counts as negative, an amount to pay rather than to receive.
        assertTrue(record.isNegative());
        // First due at midnight in the system zone on Jalali 6/31, the same conversion the save is
        // expected to use.
        long start = ResultCallback.dateOf(year, 6, 31, CalendarType.JALALI).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(start, record.start);
        // The third monthly due: Aban has 30 days, so the 31st is clamped to the 30th.
        assertEquals(ResultCallback.dateOf(year, 8, 30, CalendarType.JALALI).atStartOfDay(zone).toInstant().toEpochMilli(), (long) record.end);
        // The list fills asynchronously after the save, hence the wait.
        await(() -> shows(activity.list, "Rent"));

        // The save queues the reminder job; its work for the id then sets the alarm.
        await(() -> !context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        // Runs the reminder work for this id directly on the test thread, with a fresh StopSignal.
        AppSupport.clearReminder(context, record.id, new StopSignal());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // With one day of lead time, the alarm is due one DAY before the first due's midnight.
        assertEquals(start - DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm's PendingIntent carries the commitment's id as the commitment_id extra, tying
        // the alarm to this record.
        assertEquals(record.id, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("commitment_id"));
    }

    @Test public void passedReminderIsShownOnceAndMovesToTheNextDue() {
        // Monthly from tomorrow, reminded three days before: the first reminder time has passed.
        ZoneId zone = ZoneId.systemDefault();
        // Tomorrow with three days of lead gives a reminder time two days in the past.
        LocalDate first = LocalDate.now(zone).plusDays(1);
        long start = first.atStartOfDay(zone).toInstant().toEpochMilli();
        // Built directly: id "loan", amount -100, period 3 (monthly, per the comment above), from
        // tomorrow with no end, reminder on, lead 3 × DAY.
        CalendarConverter record = new CalendarConverter("loan", "Loan", -100L, 3, start, null, CalendarType.GREGORIAN, zone, true, 3 * DAY, Collections.emptyMap());
        // Saved through an EditorRegistry session; returning TRUE ends the session's work.
        EditorRegistry.apply(context, session -> { session.save(record); return Boolean.TRUE; });

        // The same reminder work runs twice, and a second run must not post the passed reminder
        // again.
        AppSupport.clearReminder(context, "loan", new StopSignal());
        AppSupport.clearReminder(context, "loan", new StopSignal());

        // Exactly one notification, for the passed first reminder, despite the two runs.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
        long second = first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
        // The alarm moves to the second due. With the first due on day D+1, the next alarm is (D+1
        // plus one month) minus 3 days.
        assertEquals(second - 3 * DAY, shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Like shows, but matches a text prefix and returns the first such TextView in depth-first
     * order, or null when there is none.
     */
    static TextView textStarting(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textStarting(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    // A commitment stored as the screen's editor would, in the system zone, from first on.
    CalendarConverter store(String id, long amount, int period, LocalDate first, LocalDate last, boolean reminder) {
        // Title "Loan" and a 3 × DAY lead are fixed. A null last date stores a null end, an open
        // series.
        ZoneId zone = ZoneId.systemDefault();
        CalendarConverter record = new CalendarConverter(id, "Loan", amount, period, first.atStartOfDay(zone).toInstant().toEpochMilli(),
                last == null ? null : last.atStartOfDay(zone).toInstant().toEpochMilli(), CalendarType.GREGORIAN, zone, reminder, 3 * DAY, Collections.emptyMap());
        EditorRegistry.apply(context, session -> { session.save(record); return Boolean.TRUE; });
        return record;
    }

    // The dashboard card's "To pay" as its summary load works it out.
    BigInteger toPay() {
        // The calendar follows UiFactory.useJalali. Amounts to pay are negative, so one -500 due
        // gives -500 and nothing due gives zero.
        return (BigInteger) LoadResult.compute(CashLock.loadCommitments(context),
                UiFactory.useJalali(context) ? CalendarType.JALALI : CalendarType.GREGORIAN, System.currentTimeMillis()).secondary;
    }

    /**
     * The intent may be null for a plain start. Returns only once a row starting with "Loan" is in
     * the list, since the list loads asynchronously.
     */
    CommitmentsActivity open(Intent intent) throws InterruptedException {
        CommitmentsActivity activity = Robolectric.buildActivity(CommitmentsActivity.class, intent).setup().get();
        await(() -> textStarting(activity.list, "Loan") != null);
        return activity;
    }

    @Test public void deleteAfterConfirmationAndTheTotalsFollow() throws Exception {
        store("loan", -500L, 0, LocalDate.now(), null, false);
        assertEquals(BigInteger.valueOf(-500), toPay());
        CommitmentsActivity activity = open(null);
        ((View) textStarting(activity.list, "Loan").getParent()).performClick();
        // The row's click opens the details dialog. Its neutral button asks for deletion, and the
        // idle lets the confirmation come up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = activity.visibleDialog;
        assertEquals(activity.getString(R.string.commitments_delete_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmed delete, the list shows its empty text, storage holds nothing and "To
        // pay" drops from -500 to zero.
        await(() -> shows(activity.list, activity.getString(R.string.commitments_manage_empty)));
        assertTrue(CashLock.loadCommitments(context).isEmpty());
        assertEquals(BigInteger.ZERO, toPay());
    }

    @Test public void aDueMarkedPaidAndBackMovesToPay() throws Exception {
        store("loan", -500L, 0, LocalDate.now(), null, false);
        CommitmentsActivity activity = open(null);
        // In the dues list, the paid checkbox is the first child of the row that holds the title.
        CheckBox paid = (CheckBox) ((ViewGroup) textStarting(activity.duesList, "Loan").getParent()).getChildAt(0);
        paid.performClick();
        // Ticking takes effect in storage right away, without idling: the only due, -500, no
        // longer counts.
        assertEquals(BigInteger.ZERO, toPay());
        // The dues list is redrawn, so the checkbox is looked up again instead of reusing the
        // earlier reference.
        await(() -> ((CheckBox) ((ViewGroup) textStarting(activity.duesList, "Loan").getParent()).getChildAt(0)).isChecked());
        ((CheckBox) ((ViewGroup) textStarting(activity.duesList, "Loan").getParent()).getChildAt(0)).performClick();
        // Unticking brings the due back, and "To pay" is -500 again.
        assertEquals(BigInteger.valueOf(-500), toPay());
    }

    @Test public void oneDueTakesItsOwnAmount() throws Exception {
        LocalDate today = LocalDate.now();
        CalendarConverter record = store("loan", -100L, 3, today, today.plusMonths(2), false);
        BigInteger before = toPay();
        CommitmentsActivity activity = open(null);
        textStarting(activity.duesList, "Loan").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The amount field is taken from the activity's open CommitmentDialog. If another dialog
        // is the latest, it stays null and the wait below fails.
        EditText amount = activity.openDialog == dialog ? ((app.core.CommitmentDialog) dialog).input : null;
        await(() -> amount.isShown() && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.setText("250");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        // The amount as the screen itself parses and signs it.
        long own = activity.parseAmount("250", true);
        assertEquals(own, CashLock.loadCommitments(context).get(0).amountFor(record.start));
        // The first due's -100 is replaced by own and the other two dues are unchanged, so the
        // total moves by own - (-100) = own + 100.
        assertEquals(before.add(BigInteger.valueOf(own + 100)), toPay());
    }

    @Test public void theReminderTapOpensAtItsDue() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate first = LocalDate.now(zone).plusDays(1);
        store("loan", -100L, 3, first, null, true);
        // Tomorrow's due with three days of lead is already past, so this run posts the
        // notification used below.
        AppSupport.clearReminder(context, "loan", new StopSignal());
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification's content intent starts the screen, just as a tap would.
        CommitmentsActivity activity = open(shadowOf(shown.contentIntent).getSavedIntent());
        long due = first.atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(due, activity.pendingLink.dueTime);
        await(() -> activity.linkTarget != null);
        // The linked row sits in the dues list, and its second child shows the due's date in the
        // screen's calendar and zone.
        assertEquals(activity.duesList, activity.linkTarget.getParent());
        assertTrue(((TextView) ((ViewGroup) activity.linkTarget).getChildAt(1)).getText().toString()
                .contains(activity.formatDate(due, activity.calendarMode, zone)));
        // Also waits for the scroll to the row to finish.
        await(() -> !activity.scrollPending);
    }

    @Test public void theManageListTotalsASeriesAndOpensItsEditor() throws Exception {
        LocalDate today = LocalDate.now();
        store("loan", -100L, 3, today, today.plusMonths(2), false);
        CommitmentsActivity activity = open(null);
        // The button whose text starts with "☰" opens the manage list.
        textStarting(activity.content, "☰").performClick();
        View list = activity.manageDialog.getWindow().getDecorView();
        // Three monthly dues of -100 (today, +1 and +2 months) total -300, shown together with the
        // per-due amount.
        assertTrue(shows(list, activity.getString(R.string.commitments_total_each_amount,
                activity.formatMoney(BigInteger.valueOf(-300)), activity.formatMoney(BigInteger.valueOf(-100)))));
        ((View) textStarting(list, "Loan").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening an entry closes the manage list and clears its field, and the latest dialog is
        // that entry's editor, titled with its name.
        assertNull(activity.manageDialog);
        assertEquals("Loan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void anEditRaisesTheVersion() throws Exception {
        store("loan", -500L, 0, LocalDate.now(), null, false);
        CommitmentsActivity activity = open(null);
        ((View) textStarting(activity.list, "Loan").getParent()).performClick();
        // The details dialog's positive button saves the entry again unchanged, and that one save
        // leaves version 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1L, CashLock.loadCommitments(context).get(0).version);
    }

    @Test public void theEditorRefusesAnEmptyTitleOrAmountAndShowsTheReminderDetails() throws Exception {
        CommitmentsActivity activity = Robolectric.buildActivity(CommitmentsActivity.class).setup().get();
        textStarting(activity.content, "+").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The form sits two levels inside the dialog's custom frame; its first child is the title
        // and its second the amount.
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        EditText title = (EditText) form.getChildAt(0);
        EditText amount = (EditText) form.getChildAt(1);
        // Save stays off until both title and amount have text, and turns off again when either is
        // emptied.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.setText("1234567");
        // Digits are grouped in threes as they are typed: 1234567 reads 1,234,567.
        assertEquals("1,234,567", amount.getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        title.setText("Rent");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The reminder switch shows its lead time and, alarms not being exact here, the hint.
        CheckBox reminder = (CheckBox) textStarting(form, activity.getString(R.string.commitments_reminder));
        View hint = textStarting(form, activity.getString(R.string.commitments_exact_alarm_hint));
        assertEquals(View.GONE, hint.getVisibility());
        reminder.performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The reminder's details row comes right after the checkbox and appears once it is ticked.
        assertEquals(View.VISIBLE, ((View) form.getChildAt(form.indexOfChild(reminder) + 1)).getVisibility());
        // Its lead time in the chosen unit: two hours before.
        ViewGroup details = (ViewGroup) form.getChildAt(form.indexOfChild(reminder) + 1);
        ((EditText) details.getChildAt(0)).setText("2");
        textStarting(details, activity.getString(R.string.commitments_unit_hours)).performClick();
        amount.setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two in the hours unit is stored in milliseconds: 2 × 3,600,000 = 7,200,000.
        assertEquals(2 * 3_600_000L, CashLock.loadCommitments(context).get(0).leadTime);
    }

    // Language: with فارسی chosen this screen, like the dashboard, reads its labels from values-fa.
    @Test public void persianChosenShowsTheScreenInPersian() {
        // Stored before the activity is built, so the screen comes up in that language.
        context.getSharedPreferences("balance_language", 0).edit().putString("language", "fa").commit();
        CommitmentsActivity activity = Robolectric.buildActivity(CommitmentsActivity.class).setup().get();
        assertEquals("مدیریت تعهدات", activity.getString(R.string.commitments_manage_title));
    }

    @Test public void theDashboardCardGoesWithItsSettingOff() throws Exception {
        // Reads the sample inbox file. READ_SMS is granted and onboarding is marked done, so the
        // dashboard starts without prompts.
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        context.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        // A static flag, reset before MainActivity is built.
        LockManager.foreground = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.findViewById(R.id.dashboard_commitments_card) != null);
        // Called directly with a null button and false, which turns the setting off.
        new CheckedChangeHandler(main, 1).onCheckedChanged(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, the commitments card is removed from the dashboard.
        assertNull(main.findViewById(R.id.dashboard_commitments_card));
    }
}
