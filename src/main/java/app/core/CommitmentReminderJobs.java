/*
 * Gathers reminder scheduling requests into shared static state, records them in a private
 * SharedPreferences journal, and asks JobScheduler to admit one of three fixed job ids. If
 * admission fails, it arms a wakeup alarm instead. requestSchedule folds each request into the
 * flags under stateLock and submits at most one BackgroundTask to a single-thread executor with a
 * one-slot queue. writeJournal persists ids and flags in one commit under sequenceLock and then
 * calls scanJournal, which drives tryScheduleJob. Refused admissions store a per-job back-off in
 * the journal. scheduleRetryAlarm tracks nextAlarmTime under alarmLock so a pending earlier alarm
 * absorbs later requests.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.solnorel.balance.CommitmentBootReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CommitmentReminderJobs {
    /**
     * Fixed JobScheduler ids. PLAN_JOB also serves as the request code of the retry alarm's
     * PendingIntent, so every retry alarm replaces the previous one.
     */
    private static final int PLAN_JOB = 4342092;
    private static final int ADAPTIVE_JOB = 4342093;
    private static final int CATCH_UP_JOB = 4342094;

    private static final String PREFERENCES = "commitment_reminder_jobs";
    /**
     * Cap on ids held in wantedIds or in the journal; going past it turns the request into
     * overflow or deliver-all handling.
     */
    private static final int MAX_PREFERENCE_IDS = 64;
    /**
     * Bounds for the per-job back-off, which doubles a stored delay and clamps the result into
     * this range.
     */
    private static final long RETRY_MIN_MS = 10_000;
    private static final long RETRY_MAX_MS = 300_000;

    public static final ConcurrentHashMap.KeySetView seenIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids requested since the last pass, guarded by stateLock; the set is cleared once it grows
     * past MAX_PREFERENCE_IDS.
     */
    public static final HashSet wantedIds = new HashSet();
    /**
     * Job ids last seen pending in JobScheduler; while an id is here, tryScheduleJob returns true
     * without admitting again.
     */
    public static final HashSet pendingJobIds = new HashSet();
    /**
     * Job ids tryScheduleJob has handled at least once; the first time an id is added forces a
     * JobScheduler query.
     */
    public static final HashSet scheduledIds = new HashSet();

    /**
     * stateLock guards the request flags and pendingCallback and is notified after callbacks run;
     * alarmLock guards nextAlarmTime; sequenceLock serializes journal writes.
     */
    public static final Object stateLock = new Object();
    public static final Object alarmLock = new Object();
    public static final Object sequenceLock = new Object();

    /**
     * Set by requestSchedule under stateLock: fullRefresh for a null id, forceDeliver for fallback
     * requests, overflowed once wantedIds passed the cap, and repairing while a background pass
     * has been submitted.
     */
    public static boolean fullRefresh;
    public static boolean forceDeliver;
    public static boolean overflowed;
    public static boolean repairing;
    public static Runnable pendingCallback;

    /**
     * Set during each journal commit and left true when the commit fails.
     */
    public static boolean committing;
    /**
     * elapsedRealtime deadline of the latest armed retry alarm, or 0 when none is known.
     */
    public static long nextAlarmTime;

    /**
     * One worker and a one-slot queue with AbortPolicy: a submission finding the slot full throws
     * RejectedExecutionException, which requestSchedule catches as a RuntimeException.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue(1),
        new ThreadPoolExecutor.AbortPolicy()
    );

    static {
        // Lets the worker thread end after 30 idle seconds instead of living forever.
        executor.allowCoreThreadTimeOut(true);
    }

    public static volatile CommitmentScheduler admissionScheduler = new CommitmentScheduler();
    public static final CommitmentScheduler fallbackScheduler = new CommitmentScheduler();

    /**
     * Runs the callback, swallowing runtime exceptions, then wakes every thread waiting on
     * stateLock; a null callback does nothing and notifies no one.
     */
    public static void runAndNotify(Runnable callback) {
        if (callback != null) {
            try {
                callback.run();
            } catch (RuntimeException ignored) {
                // A failing callback must not break the caller; waiters are still woken.
            } finally {
                synchronized (stateLock) {
                    stateLock.notifyAll();
                }
            }
        }
    }

    /**
     * Copies the stored string set into a new HashSet so callers can change it freely; a missing
     * key yields an empty set.
     */
    public static HashSet<String> readIdSet(SharedPreferences preferences, String key) {
        Set stored = preferences.getStringSet(key, Collections.EMPTY_SET);
        return new HashSet(stored);
    }

    /**
     * Records one request and makes sure a background pass is submitted. Fallback sets
     * forceDeliver, a null id asks for a full refresh, and any other id joins wantedIds unless
     * overflow already happened. Example: the 65th distinct id raises the size to 65, so the set
     * is cleared and overflowed is set; later ids are then not collected.
     */
    public static void requestSchedule(
        Context context,
        String externalId,
        boolean fallback,
        Runnable callback
    ) {
        Context applicationContext = context.getApplicationContext();

        // When getApplicationContext returns null, the given context is used as it is.
        if (applicationContext != null) {
            context = applicationContext;
        }

        boolean alreadyRepairing;

        synchronized (stateLock) {
            if (fallback) {
                forceDeliver = true;
            } else if (externalId == null) {
                fullRefresh = true;
            } else if (!overflowed) {
                wantedIds.add(externalId);

                if (wantedIds.size() > MAX_PREFERENCE_IDS) {
                    wantedIds.clear();
                    overflowed = true;
                }
            }

            // Only one callback waits for the background pass; any other one runs right away.
            Runnable previousCallback = pendingCallback;

            if (previousCallback == null) {
                // Clearing the local makes the immediate run below skip this callback, since it
                // now waits for the pass.
                pendingCallback = callback;
                callback = null;
            } else {
                pendingCallback = previousCallback;
            }

            // Only the caller that flips repairing from false to true submits a task; the rest
            // return after their callback.
            alreadyRepairing = repairing;
            repairing = true;
        }

        Runnable finalCallback = callback;

        if (finalCallback != null) {
            runAndNotify(finalCallback);
        }

        if (alreadyRepairing) {
            return;
        }

        try {
            executor.execute(new BackgroundTask(context, 2));
            return;
        } catch (RuntimeException rejected) {
            Runnable localPending;

            synchronized (stateLock) {
                repairing = false;
                localPending = pendingCallback;
                pendingCallback = null;

                stateLock.notifyAll();
            }

            runAndNotify(localPending);

            Log.w(
                "CommitmentReminderJobs",
                "reminder journal unavailable; next request will repair"
            );
        }
    }

    /**
     * Returns true when jobId is pending or was just admitted. Otherwise it honours or records a
     * retry-after time in the journal and, if allowAlarm, arms a retry alarm, returning false.
     */
    public static boolean tryScheduleJob(
        int jobId,
        Context context,
        boolean allowAlarm
    ) {
        // JobScheduler is queried the first time an id is seen and again whenever it was last
        // known pending, so a job that has since run or been cancelled leaves pendingJobIds.
        if (scheduledIds.add(jobId) || pendingJobIds.contains(jobId)) {
            admissionScheduler.getClass();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);

            boolean present = scheduler != null
                && scheduler.getPendingJob(jobId) != null;

            if (present) {
                pendingJobIds.add(jobId);
            } else {
                pendingJobIds.remove(jobId);
            }
        }

        if (pendingJobIds.contains(jobId)) {
            return true;
        }

        SharedPreferences journal = context.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        );

        long now = System.currentTimeMillis();
        String retryAfterKey = "retry_after:" + jobId;
        long retryAfter = journal.getLong(retryAfterKey, 0L);

        // A future retry-after blocks admission. Example: with retryAfter = now + 20 000, the call
        // only arms an alarm for 20 000 ms and returns false.
        if (retryAfter > now) {
            long delay = retryAfter - now;

            // A remaining delay longer than RETRY_MAX_MS is disregarded and admission is tried.
            if (delay > RETRY_MAX_MS) {
                // Continue to normal admission.
            } else {
                if (allowAlarm) {
                    scheduleRetryAlarm(context, delay);
                }

                return false;
            }
        }

        boolean scheduled = false;

        try {
            admissionScheduler.getClass();
            // An exception from admission is logged and treated like a refusal, so it leads to
            // back-off.
            scheduled = CommitmentScheduler.scheduleReminderJob(context, jobId);
        } catch (RuntimeException unavailable) {
            Log.w(
                "CommitmentReminderJobs",
                "native reminder admission unavailable"
            );
        }

        if (scheduled) {
            // Success removes both back-off keys, so a later failure starts again at RETRY_MIN_MS.
            pendingJobIds.add(jobId);

            commitEditor(
                journal.edit()
                    .remove(retryAfterKey)
                    .remove("retry_delay:" + jobId)
            );

            return true;
        }

        // Exponential back-off between the minimum and maximum retry delay.
        long lastDelay = journal.getLong("retry_delay:" + jobId, 5_000L);
        // Trace: with no stored delay, 5 000 doubles to 10 000. Later failures give 20 000, 40
        // 000, 80 000, 160 000, then 320 000, which is clamped to 300 000.
        lastDelay *= 2L;
        long nextDelay = Math.max(RETRY_MIN_MS, lastDelay);
        nextDelay = Math.min(RETRY_MAX_MS, nextDelay);

        commitEditor(
            journal.edit()
                .putLong(retryAfterKey, now + nextDelay)
                .putLong("retry_delay:" + jobId, nextDelay)
        );

        if (allowAlarm) {
            scheduleRetryAlarm(context, nextDelay);
        }

        return false;
    }

    /**
     * Reads the journal; if any ids or the deliver flag are pending, it tries the adaptive job and
     * falls back to the catch-up job. A pending plan flag then tries the plan job.
     */
    public static void scanJournal(Context context) {
        SharedPreferences journal = context.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE
        );

        HashMap journalIds = new HashMap();

        long journalGeneration = journal.getLong(
            "scan_generation",
            journal.getLong("generation", 0L)
        );

        long journalCursor = journal.getLong("cursor", -1L);
        boolean planPending = journal.getBoolean("plan", false);

        boolean deliverAllPending = journal.getBoolean(
            "scan_deliver",
            journal.getBoolean("deliver", false)
        );

        journal.getBoolean("deliver", false);

        HashSet identifiers = readIdSet(journal, "ids");
        Iterator iterator = identifiers.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            // An id with no stored stamp is recorded with 0.
            long changedWhen = journal.getLong(idKey(id), 0L);
            journalIds.put(id, Long.valueOf(changedWhen));
        }

        readIdSet(journal, "wanted");

        boolean hasPendingDelivery = !journalIds.isEmpty();

        if (hasPendingDelivery || journal.getBoolean("deliver", false)) {
            // The adaptive attempt may not arm an alarm, so when both attempts fail only the
            // catch-up attempt arms one.
            if (!tryScheduleJob(ADAPTIVE_JOB, context, false)) {
                tryScheduleJob(CATCH_UP_JOB, context, true);
            }
        }

        if (planPending) {
            tryScheduleJob(PLAN_JOB, context, true);
        }
    }

    /**
     * Journal key holding the sequence value at which the id was last written.
     */
    public static String idKey(String externalId) {
        return StringUtil.concat("id:", externalId);
    }

    /**
     * Merges a request into the journal in a single commit under sequenceLock, then scans it. The
     * sequence advances only for a request carrying ids, a full refresh or deliver-all, and each
     * new id is stamped with that value.
     */
    public static void writeJournal(
        Context context,
        HashSet identifiers,
        boolean fullRefresh,
        boolean deliverAll,
        boolean actionTriggered
    ) {
        try {
            synchronized (sequenceLock) {
                SharedPreferences sequence = context.getSharedPreferences(
                    PREFERENCES,
                    Context.MODE_PRIVATE
                );
                boolean risingEdge = false;

                if (fullRefresh || deliverAll || !identifiers.isEmpty()) {
                    risingEdge = true;
                }

                // The sequence only advances when this request changes something.
                long value = sequence.getLong("sequence", 0L) + (risingEdge ? 1L : 0L);

                SharedPreferences.Editor editor = sequence.edit()
                    .putLong("sequence", value);

                // A user action forgets the remembered alarm deadline and removes retry-after
                // entries that are already due; entries still in the future are kept.
                if (actionTriggered) {
                    synchronized (alarmLock) {
                        nextAlarmTime = 0L;
                    }

                    long now = System.currentTimeMillis();
                    int[] jobIds = new int[]{
                        PLAN_JOB,
                        ADAPTIVE_JOB,
                        CATCH_UP_JOB
                    };

                    for (int index = 0; index < jobIds.length; index += 1) {
                        int jobId = jobIds[index];
                        String retryKey = "retry_after:" + jobId;

                        if (sequence.getLong(retryKey, 0L) <= now) {
                            editor.remove(retryKey);
                        }
                    }
                }

                HashSet ids = readIdSet(sequence, "ids");

                Iterator iterator = identifiers.iterator();
                while (iterator.hasNext()) {
                    String id = (String) iterator.next();
                    ids.add(id);
                    editor.putLong(idKey(id), value);
                }

                // Example: 60 stored ids plus 5 new ones make 65, above 64, so the request becomes
                // deliver-all and the per-id entries are dropped below.
                if (ids.size() > MAX_PREFERENCE_IDS) {
                    deliverAll = true;
                }

                // Marks a plan and its generation. The scan fields are reset only when no plan was
                // pending yet, so a scan already under way keeps its cursor and generation.
                if (fullRefresh || deliverAll) {
                    editor.putBoolean("plan", true)
                        .putLong("generation", value);

                    if (!sequence.getBoolean("plan", false)) {
                        SharedPreferences.Editor nextEditor = editor.putLong(
                            "scan_generation",
                            value
                        );

                        nextEditor.putLong("cursor", -1L);
                        boolean scanDeliver = deliverAll
                            || sequence.getBoolean("deliver", false);

                        nextEditor
                            .putBoolean("scan_deliver", scanDeliver)
                            .remove("wanted");
                    }
                }

                // Deliver-all replaces individual ids: their stamps and the id set are cleared in
                // the same commit.
                if (deliverAll) {
                    editor.putBoolean("deliver", true);

                    iterator = ids.iterator();
                    while (iterator.hasNext()) {
                        String id = (String) iterator.next();
                        editor.remove(idKey(id));
                    }

                    ids.clear();
                }

                // After a failed commit nothing is scanned; a retry alarm after RETRY_MIN_MS gives
                // another chance.
                if (!commitEditor(editor.putStringSet("ids", ids))) {
                    scheduleRetryAlarm(context, RETRY_MIN_MS);
                    return;
                }

                scanJournal(context);
            }
        } catch (RuntimeException exception) {
            Log.w(
                "CommitmentReminderJobs",
                "reminder request unavailable; app-open/boot will repair"
            );
            scheduleRetryAlarm(context, RETRY_MIN_MS);
        }
    }

    /**
     * Commits synchronously and returns whether the write succeeded.
     */
    public static boolean commitEditor(SharedPreferences.Editor editor) {
        committing = true;
        boolean committed = editor.commit();
        committing = !committed;
        return committed;
    }

    /**
     * Arms a single elapsed-realtime wakeup broadcast after delayMillis, exact when the app may
     * schedule exact alarms and inexact otherwise.
     */
    public static void scheduleRetryAlarm(Context context, long delayMillis) {
        long threshold = SystemClock.elapsedRealtime() + delayMillis;

        synchronized (alarmLock) {
            long now = SystemClock.elapsedRealtime();

            // An earlier alarm that is still pending already covers this request.
            if (nextAlarmTime > now && nextAlarmTime <= threshold) {
                return;
            }

            // Example: a pending alarm at now + 10 000 absorbs a 20 000 ms request, but a 5 000 ms
            // request moves the deadline earlier, and an expired deadline is always replaced.
            nextAlarmTime = threshold;
        }

        try {
            admissionScheduler.getClass();
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager == null) {
                return;
            }

            long triggerAt = SystemClock.elapsedRealtime() + delayMillis;

            Intent intent = new Intent(context, CommitmentBootReceiver.class)
                .setAction("com.example.balance.RETRY_COMMITMENT_JOB");

            // The fixed request code with FLAG_UPDATE_CURRENT makes a new alarm overwrite the
            // previous one instead of adding another.
            PendingIntent operation = PendingIntent.getBroadcast(
                context,
                PLAN_JOB,
                intent,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT
            );

            try {
                if (UiFactory.canScheduleExactAlarms(context)) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        operation
                    );
                    return;
                }
            } catch (SecurityException exactDenied) {
                // Exact alarms are not permitted; fall back to an inexact one.
            }

            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                operation
            );
        } catch (RuntimeException unavailable) {
            // The deadline is forgotten only if no other thread replaced it meanwhile, so a later
            // request can arm an alarm again.
            synchronized (alarmLock) {
                if (nextAlarmTime == threshold) {
                    nextAlarmTime = 0L;
                }
            }

            Log.w(
                "CommitmentReminderJobs",
                "retry alarm unavailable; app-open/boot will repair"
            );
        }
    }

    /**
     * A null id with no callback marks a full refresh.
     */
    public static void requestFullRefresh(Context context) {
        requestSchedule(context, null, false, null);
    }
}
