/*
 * Runs commitment reminder jobs for JobScheduler on one shared background thread and tracks each
 * running job by the identity of its JobParameters. Each start creates a FutureHolder; its
 * StopSignal is registered in CommitmentReminderJobs.seenIds, and its future is the TaskRunnable
 * submitted to the executor. completeJob, onStopJob and onDestroy undo that pairing. The last
 * three set the stopped flag, remove the signal from seenIds and cancel the future with
 * interruption, so a running task sees both the flag and the interrupt.
 */
package com.solnorel.balance;

import app.core.CommitmentReminderJobs;
import app.core.DeferredTask;
import app.core.FutureHolder;
import app.core.StopSignal;
import app.core.TaskRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CommitmentReminderJobService extends JobService {
    /**
     * There is one worker and at most three queued tasks, so a submission that arrives while four
     * are held is rejected by AbortPolicy. allowCoreThreadTimeOut lets the idle worker exit after
     * 30 seconds.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Identity keys mean two distinct JobParameters objects are always separate entries, even if
     * they compare equal.
     */
    public final IdentityHashMap pendingJobs = new IdentityHashMap();

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        ThreadPoolExecutor exec = executor;
        FutureHolder completion = new FutureHolder();
        FutureHolder existing = (FutureHolder) this.pendingJobs.put(jobParameters, completion);
        // A second start for the same parameters object stops the earlier run, and purge removes
        // its cancelled task from the bounded queue.
        if (existing != null) {
            StopSignal prevLock = existing.lock;
            prevLock.stopped = true;
            CommitmentReminderJobs.seenIds.remove(prevLock);
            Future prevFuture = existing.future;
            if (prevFuture != null) prevFuture.cancel(true);
            exec.purge();
        }
        StopSignal lock = completion.lock;
        CommitmentReminderJobs.seenIds.add(lock);
        Handler mainHandler = new Handler(getMainLooper());
        try {
            completion.future = exec.submit(new TaskRunnable(this, completion, jobParameters, mainHandler, 0));
            // Returning true tells JobScheduler that the work continues after this method returns.
            return true;
        } catch (RuntimeException e) {
            // Executor rejected the task; hand off on the main thread instead
            mainHandler.post(new DeferredTask(this, jobParameters, completion, 0));
            return true;
        }
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        FutureHolder completion = (FutureHolder) this.pendingJobs.remove(jobParameters);
        // An unknown or already completed job still returns true, which asks JobScheduler to
        // reschedule it.
        if (completion == null) return true;
        StopSignal lock = completion.lock;
        lock.stopped = true;
        CommitmentReminderJobs.seenIds.remove(lock);
        Future future = completion.future;
        if (future != null) future.cancel(true);
        executor.purge();
        return true;
    }

    @Override
    public final void onDestroy() {
        for (FutureHolder completion : (Collection<FutureHolder>) this.pendingJobs.values()) {
            StopSignal lock = completion.lock;
            lock.stopped = true;
            CommitmentReminderJobs.seenIds.remove(lock);
            Future future = completion.future;
            if (future != null) future.cancel(true);
        }
        this.pendingJobs.clear();
        executor.purge();
        super.onDestroy();
    }

    public final void completeJob(JobParameters jobParameters, FutureHolder completion, boolean needsReschedule) {
        // Only the holder still mapped to these parameters is cleared, so a superseded run
        // finishing late changes nothing. jobFinished, asking for a reschedule when needsReschedule
        // is true, is called only when the run was not stopped and the current thread is not
        // interrupted.
        if (this.pendingJobs.get(jobParameters) == completion) {
            this.pendingJobs.remove(jobParameters);
            StopSignal lock = completion.lock;
            CommitmentReminderJobs.seenIds.remove(lock);
            if (!completion.lock.stopped && !Thread.currentThread().isInterrupted()) {
                jobFinished(jobParameters, needsReschedule);
            }
        }
    }
}
