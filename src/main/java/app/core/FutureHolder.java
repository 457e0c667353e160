/*
 * Pairs a mutable Future slot with a StopSignal created once per holder.
 */
package app.core;

import java.util.concurrent.Future;

public final class FutureHolder {
    public final StopSignal lock = new StopSignal();
    public Future future;
}
