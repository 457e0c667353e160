/*
 * Callable that reads the coordinator's pending counter and then loads snapshots into a new map
 * through CashLock.loadSnapshots. It returns the counter value, the map and the outcome together.
 */
package app.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

public final class SnapshotLoader implements Callable<CacheSnapshot> {
    public final SmsOnboarding source;
    public final Context context;

    public SnapshotLoader(SmsOnboarding coordinator, Context context) {
        this.source = coordinator;
        this.context = context;
    }

    @Override
    public CacheSnapshot call() {
        // The counter is read before the load begins, so the result carries the counter value from
        // the start of the load.
        int version = source.pending.get();
        LinkedHashMap snapshots = new LinkedHashMap<>();
        Outcome outcome = CashLock.loadSnapshots(context, snapshots, null);
        return new CacheSnapshot(version, snapshots, outcome);
    }
}
