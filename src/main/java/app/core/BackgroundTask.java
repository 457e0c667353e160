/*
 * Runs one background job for the balance app, chosen by the action code passed in. Code 0
 * animates the widgets while a scan thread runs. Code 1 performs a pending widget update. Code 2
 * drains reminder changes into a journal until none remain. Every other code re-arms a lock timer
 * on LockManager.handler. Branches 0 and 2 share static state with BalanceWidgetProvider and
 * CommitmentReminderJobs. Branch 2 reads and clears the reminder state only while holding
 * CommitmentReminderJobs.stateLock.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.solnorel.balance.BalanceWidgetProvider;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    /**
     * Codes 0, 1 and 2 pick their own branch in run; 3 and any other value fall to the lock-timer
     * default branch.
     */
    public final int action;
    public final Context context;

    public BackgroundTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

@Override
public final void run() {
    switch (action) {
        case 0: {
            Context appContext = context;
                int[] widgetIds = BalanceWidgetProvider.widgetIds;
                Bitmap[] frames = null;
                try {
                    long startedAt = SystemClock.uptimeMillis();
                    // Set before the first updateWidgets call, so that call and any made during
                    // the scan see the refreshing state.
                    BalanceWidgetProvider.refreshing = true;
                    BalanceWidgetProvider.updateWidgets(appContext, true);
                    try {
                        // If loading fails, frames stays null: no animation is shown, but the loop
                        // below still waits for the scan.
                        frames = BalanceWidgetProvider.loadRefreshFrames(appContext);
                    } catch (Exception error) {
                        Log.w("BalanceWidget", "widget refresh frames unavailable", error);
                    }
                    AtomicBoolean scanDone = new AtomicBoolean(false);
                    // The scan runs on its own thread and gets scanDone, so this thread is free to
                    // draw frames while it waits.
                    new Thread(new ActionRunnable2(appContext, scanDone, 0), "balance-scan").start();
                    boolean animating = frames != null;
                    int frame = 0;
                    // Cycle the frames until the scan is done and at least 700 ms have passed.
                    while (!(scanDone.get() && SystemClock.uptimeMillis() - startedAt >= 700L)) {
                        if (animating) {
                            // Once showRefreshFrame returns false, animating stays false for the
                            // rest of the loop, and the loop only sleeps.
                            animating = BalanceWidgetProvider.showRefreshFrame(appContext, frames[frame]);
                            frame = (frame + 1) % frames.length;
                        }
                        // With 80 ms ticks and the 700 ms minimum, a scan that finishes at 200 ms
                        // still shows about nine frames (0, 80, …, 640 ms) before the check at
                        // about 720 ms ends the loop.
                        SystemClock.sleep(80L);
                    }
                } catch (Exception error) {
                    Log.w("BalanceWidget", "widget refresh failed", error);
                } finally {
                    // Runs after success or failure, so the widgets are always redrawn with
                    // refreshing cleared.
                    BalanceWidgetProvider.refreshing = false;
                    try {
                        BalanceWidgetProvider.updateWidgets(appContext, true);
                    } finally {
                        // The inner finally clears updateWork even if the last updateWidgets call
                        // throws.
                        BalanceWidgetProvider.updateWork.set(false);
                    }
                }
            
            break;
        }
        case 1: {
            Context appContext = context;
                // Cleared before updating, so a request that sets pendingUpdate during the update
                // stays set and is not lost.
                BalanceWidgetProvider.pendingUpdate.set(false);
                BalanceWidgetProvider.updateWidgets(appContext, true);
            
            break;
        }
        case 2: {
            Context appContext = context;
                while (true) {
                    HashSet ids;
                    boolean fullRefresh;
                    boolean overflowed;
                    boolean needsReconcile;
                    Runnable callback;
                    // Takes a copy of all pending flags and ids, then resets them under the lock.
                    // Changes recorded while the journal write runs are kept for the next pass of
                    // the loop.
                    synchronized (CommitmentReminderJobs.stateLock) {
                        if (!CommitmentReminderJobs.fullRefresh
                                && !CommitmentReminderJobs.overflowed
                                && !CommitmentReminderJobs.forceDeliver
                                && CommitmentReminderJobs.wantedIds.isEmpty()) {
                            // Exits only when nothing is pending, with the lock held. Clearing
                            // repairWorkerRunning and calling notifyAll wakes threads waiting on
                            // stateLock for this worker to finish.
                            CommitmentReminderJobs.repairing = false;
                            CommitmentReminderJobs.stateLock.notifyAll();
                            return;
                        }
                        ids = new HashSet<>(CommitmentReminderJobs.wantedIds);
                        fullRefresh = CommitmentReminderJobs.fullRefresh;
                        overflowed = CommitmentReminderJobs.overflowed;
                        needsReconcile = CommitmentReminderJobs.forceDeliver;
                        callback = CommitmentReminderJobs.pendingCallback;
                        CommitmentReminderJobs.wantedIds.clear();
                        CommitmentReminderJobs.fullRefresh = false;
                        CommitmentReminderJobs.overflowed = false;
                        CommitmentReminderJobs.forceDeliver = false;
                        CommitmentReminderJobs.pendingCallback = null;
                    }
                    try {
                        // Done outside the lock, so other threads can keep recording changes
                        // during the write.
                        CommitmentReminderJobs.writeJournal(
                                appContext,
                                ids,
                                fullRefresh,
                                overflowed,
                                needsReconcile
                        );
                    } finally {
                        // The captured callback runs even if the journal write throws.
                        CommitmentReminderJobs.runAndNotify(callback);
                    }
                }
        }
        default: {
            Context appContext = context;
                synchronized (LockManager.lock) {
                    // This task is now running, so it is no longer the scheduled one.
                    LockManager.scheduledTask = null;
                }
                if (!LockManager.isEnabled(appContext)) {
                    return;
                }
                if (LockManager.canLock()) {
                    // Aims for 60 s after the last tick, never sooner than 700 ms. If elapsed is
                    // 45,000, delay is 15,000. If elapsed is 59,600 or 70,000, delay becomes 700.
                    long elapsed = android.os.SystemClock.elapsedRealtime() - LockManager.lastTickElapsed;
                    long delay = 60_000L - elapsed;
                    if (delay < 700) {
                        delay = 700;
                    }
                    synchronized (LockManager.lock) {
                        // A task posted by another thread since the reset above is cancelled, so
                        // only one task stays queued.
                        if (LockManager.scheduledTask != null) {
                            LockManager.handler.removeCallbacks(LockManager.scheduledTask);
                            LockManager.scheduledTask = null;
                        }
                        // Action 3 reaches this default branch again when it runs, so the timer
                        // keeps re-arming while locking stays enabled.
                        LockManager.scheduledTask = new BackgroundTask(appContext, 3);
                        LockManager.handler.postDelayed(LockManager.scheduledTask, delay);
                    }
                } else {
                    // When locking cannot happen now, only the pendingLock flag is set and no task
                    // is scheduled.
                    LockManager.pendingLock = true;
                }
            
            break;
        }
    }
}
}
