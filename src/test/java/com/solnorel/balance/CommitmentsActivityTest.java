/*
 * Commitments: one saved through the editor's save click is stored, read back and listed on the
 * commitments screen; a monthly series counted in Jalali months ends on the clamped day; its
 * reminder alarm rings the lead time before the first due; a reminder whose time has passed is
 * shown once and the alarm moves on to the next due.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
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

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CommitmentsActivityTest {
    static final long DAY = 86_400_000L;
    Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        EditorRegistry.source = null;
        context = RuntimeEnvironment.getApplication();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static EditText field(Context context, String text) {
        EditText field = new EditText(context);
        field.setText(text);
        return field;
    }

    @Test public void savedCommitmentIsListedAndItsReminderScheduled() throws Exception {
        CommitmentsActivity activity = Robolectric.buildActivity(CommitmentsActivity.class).setup().get();
        // 31 Shahrivar of next Jalali year, monthly, three dues, reminder one day (unit 2) before.
        LocalDate now = LocalDate.now();
        int year = JalaliDate.fromGregorian(now.getYear(), now.getMonthValue(), now.getDayOfMonth()).year + 1;
        ZoneId zone = ZoneId.systemDefault();
        CheckBox reminder = new CheckBox(activity);
        reminder.setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        new CommitmentSaveListener(CalendarType.JALALI, null, dialog, reminder, field(activity, "1"), field(activity, "3"),
                field(activity, "Rent"), field(activity, "500"), activity, zone, new int[]{2}, new int[]{3}, new int[]{0},
                new EditText[]{field(activity, "" + year), field(activity, "6"), field(activity, "31")}, null, new boolean[]{true}).onClick(null);

        List<CalendarConverter> stored = CashLock.loadCommitments(context);
        assertEquals(1, stored.size());
        CalendarConverter record = stored.get(0);
        assertTrue(record.isNegative());
        long start = ResultCallback.dateOf(year, 6, 31, CalendarType.JALALI).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(start, record.start);
        // The third monthly due: Aban has 30 days, so the 31st is clamped to the 30th.
        assertEquals(ResultCallback.dateOf(year, 8, 30, CalendarType.JALALI).atStartOfDay(zone).toInstant().toEpochMilli(), (long) record.end);
        await(() -> shows(activity.list, "Rent"));

        // The save queues the reminder job; its work for the id then sets the alarm.
        await(() -> !context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        AppSupport.clearReminder(context, record.id, new StopSignal());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(start - DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(record.id, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("commitment_id"));
    }

    @Test public void passedReminderIsShownOnceAndMovesToTheNextDue() {
        // Monthly from tomorrow, reminded three days before: the first reminder time has passed.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate first = LocalDate.now(zone).plusDays(1);
        long start = first.atStartOfDay(zone).toInstant().toEpochMilli();
        CalendarConverter record = new CalendarConverter("loan", "Loan", -100L, 3, start, null, CalendarType.GREGORIAN, zone, true, 3 * DAY, Collections.emptyMap());
        EditorRegistry.apply(context, session -> { session.save(record); return Boolean.TRUE; });

        AppSupport.clearReminder(context, "loan", new StopSignal());
        AppSupport.clearReminder(context, "loan", new StopSignal());

        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
        long second = first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(second - 3 * DAY, shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
    }
}
