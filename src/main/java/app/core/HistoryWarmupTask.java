/*
 * Runs one history warm-up with the delay captured at construction and its own CancellationSignal.
 * In finally, it then moves HistoryWarmup.next into current under queueLock and submits it, so a
 * queued warm-up starts only after this one ends, whatever the outcome.
 */
package app.core;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

public final class HistoryWarmupTask implements Runnable {
    public final long delay = HistoryWarmup.warmupDelay;
    public final CancellationSignal signal = new CancellationSignal();
    public final Context context;

    public HistoryWarmupTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            HistoryWarmup.warmUp(context, delay, signal);
        } catch (OperationCanceledException e) {
            // A cancellation is logged only if the signal was not cancelled or the exception
            // carries suppressed errors.
            if (!signal.isCanceled() || e.getSuppressed().length != 0) {
                Log.w("HistoryWarmup", "history warm-up failed", e);
            }
        } catch (Exception e) {
            Log.w("HistoryWarmup", "history warm-up failed", e);
        } finally {
            // Start the next queued warm-up, if any.
            synchronized (HistoryWarmup.queueLock) {
                HistoryWarmup.current = HistoryWarmup.next;
                HistoryWarmup.next = null;
                if (HistoryWarmup.current != null) {
                    HistoryWarmup.executor.execute(HistoryWarmup.current);
                }
            }
        }
    }
}
