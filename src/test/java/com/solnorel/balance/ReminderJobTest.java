/*
 * The reminder job as the system runs it for a saved commitment: the boot broadcast queues the plan
 * job, whose run on CommitmentReminderJobService sets the reminder alarm; the alarm's broadcast
 * queues the job for that commitment, which runs to the end and keeps the alarm; each run tells the
 * system it finished, and neither asks for a retry.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.PersistableBundle;

import app.core.AndroidKeyStoreStandIn;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.EditorRegistry;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {
    static final long DAY = 86_400_000L;
    Context context = RuntimeEnvironment.getApplication();

    // Starts each queued job on the service as JobScheduler would, with no work items left to hand
    // out, and waits until every run has completed.
    void runQueuedJobs() throws InterruptedException {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        CommitmentsActivityTest.await(() -> !scheduler.getAllPendingJobs().isEmpty());
        IInterface callback = (IInterface) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        Binder binder = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return callback; }
        };
        CommitmentReminderJobService service = Robolectric.setupService(CommitmentReminderJobService.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            service.onStartJob(new JobParameters(binder, null, job.getId(), new PersistableBundle(), Bundle.EMPTY,
                    null, 0, false, false, false, null, null, null));
        }
        CommitmentsActivityTest.await(service.pendingJobs::isEmpty);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test public void bootAndAlarmBroadcastsRunTheReminderJob() throws Exception {
        AndroidKeyStoreStandIn.install();
        ZoneId zone = ZoneId.systemDefault();
        long start = LocalDate.now(zone).plusDays(10).atStartOfDay(zone).toInstant().toEpochMilli();
        CalendarConverter record = new CalendarConverter("loan", "Loan", -100L, 3, start, null, CalendarType.GREGORIAN, zone, true, 3 * DAY, Collections.emptyMap());
        EditorRegistry.apply(context, session -> { session.save(record); return Boolean.TRUE; });
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertNull(alarms.peekNextScheduledAlarm());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        runQueuedJobs();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start - 3 * DAY, alarm.getTriggerAtMs());

        alarm.operation.send();
        runQueuedJobs();
        assertEquals(start - 3 * DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("loan", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("commitment_id"));
    }
}
