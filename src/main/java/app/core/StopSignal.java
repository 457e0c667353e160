/*
 * A cooperative stop check: throwIfCancelled throws CancellationException once stopped is set or
 * the current thread is interrupted, without clearing the interrupt status.
 */
package app.core;

import java.util.concurrent.CancellationException;

public final class StopSignal {

    public volatile boolean stopped;

    public final void throwIfCancelled() {
        if (stopped || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("reminder job stopped");
        }
    }
}
