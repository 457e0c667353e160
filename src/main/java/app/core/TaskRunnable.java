/*
 * Runs one of three background jobs, chosen by mode, then hands the outcome back to the main
 * thread. Mode 0 is a reminder job loop. It reads queued ids and plan flags from the
 * "commitment_reminder_jobs" preferences while holding CommitmentReminderJobs.sequenceLock, then
 * clears ids, scans and delivers reminders with the lock released. Each step commits its progress
 * back under the lock and re-reads state on the next pass. The StopSignal is checked before every
 * step, and a DeferredAction posted to the given Handler receives the retry flag. Mode 1 reads
 * AmountFormatter.isEnabled for a dialog, and every other mode creates a backup and posts its
 * error code.
 */
package app.core;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.CheckBox;

import com.solnorel.balance.CommitmentReminderJobService;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * The fields are untyped so one class can serve every mode. Each case casts receiver and the three
 * args to the types its caller must pass, so a mismatch fails with ClassCastException inside run.
 */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public final ContextWrapper receiver; public final Object firstArg; public final Object secondArg; public final Object thirdArg;
    public TaskRunnable(ContextWrapper receiver, Object firstArg, Object secondArg, Object thirdArg, int mode) {
        this.mode = mode;
        this.receiver = receiver; this.firstArg = firstArg; this.secondArg = secondArg; this.thirdArg = thirdArg;
    }
    @Override public void run() {
        switch (mode) {
            case 0: {
                CommitmentReminderJobService svc = (CommitmentReminderJobService) receiver;
                FutureHolder holder = (FutureHolder) firstArg; JobParameters params = (JobParameters) secondArg; Handler main = (Handler) thirdArg;
                Context appContext = svc.getApplicationContext();
                StopSignal stop = holder.lock;
                int jobId = params.getJobId();
                // Starts true, and only the finish path sets it false. Any break out of the loop,
                // a failed commit or an exception therefore reports that a retry is needed.
                boolean needsNativeRetry = true;
                try {
                    // Each pass re-reads all state from preferences, so continue restarts from
                    // fresh values and break sequence skips straight to posting the
                    // DeferredAction.
                    sequence:
                    while (true) {
                        stop.throwIfCancelled();
                        Map<String, Long> clearing = new HashMap<>();
                        long generation;
                        long cursorTime;
                        boolean refreshPlan;
                        boolean scanDeliver;
                        boolean deliverDue;
                        HashSet<String> wanted;
                        synchronized (CommitmentReminderJobs.sequenceLock) {
                            stop.throwIfCancelled();
                            // While the committing flag is set, an empty editor is committed
                            // first. If that commit fails, the job stops with the retry flag still
                            // true.
                            if (CommitmentReminderJobs.committing
                                    && !CommitmentReminderJobs.commitEditor(appContext
                                    .getSharedPreferences("commitment_reminder_jobs", Context.MODE_PRIVATE)
                                    .edit())) {
                                break sequence;
                            }
                            SharedPreferences prefs = appContext.getSharedPreferences("commitment_reminder_jobs",
                                    Context.MODE_PRIVATE);
                            // scan_generation and scan_deliver fall back to generation and deliver
                            // when no scan is in progress.
                            generation = prefs.getLong("scan_generation", prefs.getLong("generation", 0L));
                            cursorTime = prefs.getLong("cursor", -1L);
                            refreshPlan = prefs.getBoolean("plan", false);
                            scanDeliver = prefs.getBoolean("scan_deliver", prefs.getBoolean("deliver", false));
                            deliverDue = prefs.getBoolean("deliver", false);
                            // Each queued id is mapped to the stamp stored under idKey(id), which
                            // is 0 when missing. The stamp is compared again after clearing.
                            for (String id : CommitmentReminderJobs.readIdSet(prefs, "ids"))
                                clearing.put(id, prefs.getLong(CommitmentReminderJobs.idKey(id), 0L));
                            wanted = CommitmentReminderJobs.readIdSet(prefs, "wanted");
                            // Nothing left to clear or plan: complete the queued work and finish.
                            if ((!refreshPlan && clearing.isEmpty())
                                    || (jobId != 4342092 && clearing.isEmpty() && !deliverDue)) {
                                JobWorkItem work;
                                // Every queued work item is completed here. A cancellation during
                                // this drain leaves the remaining items queued and keeps the retry
                                // flag set.
                                while ((work = params.dequeueWork()) != null) {
                                    holder.lock.throwIfCancelled();
                                    params.completeWork(work);
                                }
                                // This is the only path that drops the job from pendingJobIds and
                                // reports success.
                                CommitmentReminderJobs.pendingJobIds.remove(jobId);
                                needsNativeRetry = false;
                                break sequence;
                            }
                        }
                        // Clearing runs without the lock so other writers can queue ids meanwhile.
                        // Each id is then removed under the lock with its own commit.
                        for (Map.Entry<String, Long> entry : clearing.entrySet()) {
                            stop.throwIfCancelled();
                            AppSupport.clearReminder(appContext, entry.getKey(), stop);
                            synchronized (CommitmentReminderJobs.sequenceLock) {
                                stop.throwIfCancelled();
                                SharedPreferences currentPrefs = appContext.getSharedPreferences(
                                        "commitment_reminder_jobs", Context.MODE_PRIVATE);
                                // Only drop the id if it was not re-queued meanwhile.
                                if (currentPrefs.getLong(CommitmentReminderJobs.idKey(entry.getKey()), 0L)
                                        == entry.getValue()) {
                                    HashSet<String> ids = CommitmentReminderJobs.readIdSet(currentPrefs, "ids");
                                    ids.remove(entry.getKey());
                                    // A failed commit stops the whole job rather than continuing
                                    // with stale preferences.
                                    if (!CommitmentReminderJobs.commitEditor(currentPrefs.edit().putStringSet("ids", ids)
                                            .remove(CommitmentReminderJobs.idKey(entry.getKey()))))
                                        break sequence;
                                }
                            }
                        }
                        // A scan runs only when a plan refresh is pending and either the job id is
                        // 4342092 or deliver is set. For example, with plan=true, deliver=false
                        // and another job id, the loop re-reads state instead of scanning.
                        if (!(refreshPlan && (jobId == 4342092 || deliverDue)))
                            continue;
                        // The stored cursor and wanted set are passed in, so a scan resumes from
                        // where the previous pass saved it. A cursor of -1 starts a fresh scan.
                        CachedSelection result = CommitmentScheduler.collectActiveReminders(
                                appContext, cursorTime, wanted, scanDeliver, stop);
                        stop.throwIfCancelled();
                        synchronized (CommitmentReminderJobs.sequenceLock) {
                            stop.throwIfCancelled();
                            SharedPreferences currentPrefs = appContext.getSharedPreferences(
                                    "commitment_reminder_jobs", Context.MODE_PRIVATE);
                            // Another writer started a new scan generation, so this result is
                            // discarded and the loop re-reads state.
                            if (currentPrefs.getLong("scan_generation", generation) != generation)
                                continue;
                            // When result.flag is true, the cursor and wanted set are saved
                            // and the loop scans again from there. When it is false and generation
                            // is unchanged, the scan counts as finished and delivery follows. When
                            // it is false but generation moved, the scan restarts with cursor -1.
                            boolean scanFinished = !result.flag
                                    && currentPrefs.getLong("generation", 0L) == generation;
                            if (!scanFinished) {
                                SharedPreferences.Editor editor = currentPrefs.edit();
                                if (result.flag) {
                                    editor.putLong("cursor", result.timestamp).putStringSet("wanted", result.ids);
                                } else {
                                    // The plan changed during the scan: restart it for the new generation.
                                    editor.putLong("scan_generation", currentPrefs.getLong("generation", 0L))
                                            .putBoolean("scan_deliver", currentPrefs.getBoolean("deliver", false))
                                            .putLong("cursor", -1L).remove("wanted");
                                }
                                if (!CommitmentReminderJobs.commitEditor(editor))
                                    break sequence;
                                continue;
                            }
                        }
                        // Delivery runs outside the lock, using the wanted set from the final scan
                        // result.
                        CommitmentScheduler.refreshReminders(appContext, result.ids, stop);
                        synchronized (CommitmentReminderJobs.sequenceLock) {
                            stop.throwIfCancelled();
                            SharedPreferences currentPrefs = appContext.getSharedPreferences(
                                    "commitment_reminder_jobs", Context.MODE_PRIVATE);
                            // If no new plan arrived during delivery, all plan and scan keys are
                            // cleared, so the next pass finds nothing to do. Otherwise scan state
                            // is reset for the newer generation and the loop runs again.
                            if (currentPrefs.getLong("generation", 0L) == generation) {
                                if (!CommitmentReminderJobs.commitEditor(currentPrefs.edit().putBoolean("plan", false)
                                        .putBoolean("deliver", false).remove("scan_deliver")
                                        .remove("cursor").remove("wanted").remove("scan_generation")))
                                    break sequence;
                            } else if (!CommitmentReminderJobs.commitEditor(currentPrefs.edit()
                                    .putLong("scan_generation", currentPrefs.getLong("generation", 0L))
                                    .putBoolean("scan_deliver", currentPrefs.getBoolean("deliver", false))
                                    .putLong("cursor", -1L).remove("wanted"))) {
                                break sequence;
                            }
                        }
                    }
                } catch (CancellationException ignored) {
                    needsNativeRetry = true;
                } catch (Exception e) {
                    needsNativeRetry = true;
                    Log.w("CommitmentReminderJobs",
                            "reminder work incomplete; native backoff will retry");
                }
                // The outcome is always posted to the main Handler, whichever way the loop ended.
                main.post(new DeferredAction(svc, params, holder, needsNativeRetry, 0));
                return;
            }
            case 1: {
                MainActivity a = (MainActivity) receiver;
                Context appContext = (Context) firstArg; AlertDialog dialog = (AlertDialog) secondArg;
                CheckBox checkBox = (CheckBox) thirdArg;
                try {
                    // The setting is read off the UI thread. Success posts DeferredAction mode 2
                    // with the dialog, checkbox and value, and a RuntimeException posts
                    // ActionRunnable2 mode 9 instead.
                    boolean enabled = AccountKeys.isEnabled(appContext);
                    a.runOnUiThread(new DeferredAction(a, dialog, checkBox, enabled, 2));
                } catch (RuntimeException e) {
                    a.runOnUiThread(new ActionRunnable2(a, dialog, 9));
                }
                return;
            }
            default: {
                MainActivity a = (MainActivity) receiver;
                Uri uri = (Uri) firstArg; String password = (String) secondArg; LoadResult result = (LoadResult) thirdArg;
                // A code of 0 means success. An ErrorCodeException supplies its own code, and any
                // other exception is logged and mapped to the generic backup error string; the
                // code is then posted to the UI thread.
                final int[] code = {0};
                try { AppSupport.createBackup(a.getApplicationContext(), uri, password, result); }
                catch (ErrorCodeException e) { code[0] = e.code; }
                catch (Exception e) { Log.w("BalanceBackup", "create failed", e); code[0] = R.string.backup_error_generic; }
                a.runOnUiThread(new DelayedRefresh(a, code[0], 2));
                return;
            }
        }
    }
}
