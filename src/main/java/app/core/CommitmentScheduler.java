/*
 * Schedules the reminder job and brings stored reminder state in line with the current
 * commitments. refreshReminders copies the scheduled ids and the ids taken from shown markers
 * while holding UiFactory.reminderLock, then reloads and re-applies every id that is not in the
 * given active set. collectActiveReminders loads a profile snapshot while holding the CashLock
 * monitor, then loads or previews each profile's commitment and returns the ids that remain
 * active. Both methods check the stop signal between steps, so a cancellation aborts the work at
 * the next check.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.solnorel.balance.CommitmentReminderJobService;

import java.util.HashSet;
import java.util.List;

public final class CommitmentScheduler {
    public static boolean scheduleReminderJob(Context context, int jobId) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, CommitmentReminderJobService.class))
                    .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // Only this job id on API 31 and later is marked expedited through JobCompat. Every
            // other job gets a zero override deadline, so it may run as soon as it is enqueued.
            if (jobId == 4342093
                    && Build.VERSION.SDK_INT >= 31) {
                JobCompat.markExpedited(builder);
            } else {
                builder.setOverrideDeadline(0L);
            }
            JobInfo info = builder.build();
            // The job is enqueued with an empty work item. The method returns true only on
            // RESULT_SUCCESS, and a null scheduler also gives false.
            if (scheduler.enqueue(info, new JobWorkItem(new Intent())) == JobScheduler.RESULT_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    public static void refreshReminders(Context context, HashSet<String> activeIds, StopSignal stop) {
        HashSet<String> staleIds;
        // Only the two preference reads happen under the lock. The per-id loading and applying
        // below runs after the lock is released, using the copied set.
        synchronized (UiFactory.reminderLock) {
            stop.throwIfCancelled();
            SharedPreferences state = context.getSharedPreferences("commitment_reminders", Context.MODE_PRIVATE);
            staleIds = UiFactory.readStringSet(state, "scheduled_ids");
            HashSet<String> shown = UiFactory.readStringSet(state, "shown_due");
            // Markers are stored as "<id>|<suffix>"; keep the id part.
            for (String marker : shown) {
                // lastIndexOf keeps everything before the final separator, so "a|b|c" yields id
                // "a|b". A marker with no '|' adds nothing.
                int separator = marker.lastIndexOf('|');
                if (separator >= 0) staleIds.add(marker.substring(0, separator));
            }
        }
        for (String staleId : staleIds) {
            stop.throwIfCancelled();
            if (activeIds.contains(staleId)) continue;
            CommitmentFilter latest = UiFactory.loadCommitment(context, staleId, stop);
            // When reminders are disabled, the loaded commitment is rebuilt with the same profile
            // and note but with null, null, false, true in the fields between them.
            if (!UiFactory.isRemindersEnabled(context)) {
                latest = new CommitmentFilter(latest.profile, null, null, false, true, latest.note);
            }
            UiFactory.applyCommitment(
                    context,
                    staleId,
                    latest,
                    stop);
        }
    }

    public static CachedSelection collectActiveReminders(Context context, long maxAgeMillis, HashSet<String> staleIds, boolean previewOnly, StopSignal stop) {
        stop.throwIfCancelled();
        // The result starts as a copy of staleIds, so ids that are absent from the snapshot keep
        // their membership. Only the profiles in the snapshot are added or removed.
        HashSet<String> activeIds = new HashSet<>(staleIds);
        // With reminders disabled, no snapshot is loaded. The result has complete false,
        // maxAgeMillis as its timestamp and no ids.
        if (!UiFactory.isRemindersEnabled(context)) {
            return new CachedSelection(false, maxAgeMillis, new HashSet<>());
        }
        ItemSnapshot snapshot;
        synchronized (CashLock.class) {
            stop.throwIfCancelled();
            CashLock.prepare(context);
            stop.throwIfCancelled();
            // A negative maxAgeMillis is clamped to 0 before the loader is built.
            snapshot = (ItemSnapshot) EditorRegistry.load(context, new DefinitionPageLoader(Math.max(0L, maxAgeMillis)));
            stop.throwIfCancelled();
        }
        for (CalendarConverter profile : (List<CalendarConverter>) snapshot.items) {
            stop.throwIfCancelled();
            // previewOnly reads each commitment without applying it. Otherwise each loaded
            // commitment is also applied before its state is checked.
            CommitmentFilter latest = previewOnly
                    ? UiFactory.loadCommitment(context, profile.id, stop)
                    : UiFactory.loadCommitment(context, profile.id, stop);
            if (!previewOnly) {
                UiFactory.applyCommitment(
                        context,
                        profile.id,
                        latest,
                        stop);
            }
            // A missing profile counts as inactive, so its id is removed from the result.
            boolean active = latest.profile != null && latest.profile.active;
            if (active) activeIds.add(profile.id);
            else activeIds.remove(profile.id);
        }
        return new CachedSelection(snapshot.complete, snapshot.timestamp, activeIds);
    }

}
