/*
 * Recomputes account balances on a background thread and posts the outcome to the BalanceView. If
 * onboarding preparation exists, it may first wait for a prepared cache snapshot and, when no
 * usable cache results, for the history probe. It then optionally resets balances, takes balances
 * from the cache or storage, computes a fresh outcome (fast or full) and posts a ScanResultTask with
 * the result and the inputs that produced it. Any exception instead posts a DialogTask with
 * whatever saved balances can still be read.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public final class RefreshTask implements Runnable {
    public final BalanceView activity;
    public final SmsOnboarding preparation;
    public final boolean firstRun;
    public final boolean reset;
    public final ProgressCallback progress;
    public final boolean force;
    public final boolean postHistory;
    public final boolean rebuild;
    public final boolean useFallback;
    public final String source;
    public final String sourceName;

    public RefreshTask(BalanceView activity, SmsOnboarding preparation, boolean firstRun, boolean reset, LoadResult progress, boolean force, boolean postHistory, boolean rebuild, boolean useFallback, String source, String sourceName) {
        this.activity = activity;
        this.preparation = preparation;
        this.firstRun = firstRun;
        this.reset = reset;
        this.progress = progress;
        this.force = force;
        this.postHistory = postHistory;
        this.rebuild = rebuild;
        this.useFallback = useFallback;
        this.source = source;
        this.sourceName = sourceName;
    }

    @Override
    public final void run() {
        final Context ctx = activity.activity.getApplicationContext();
        final SmsOnboarding p = this.preparation;
        final boolean reset = this.reset;
        final boolean publishSnapshot = this.rebuild;
        try {
            CacheSnapshot cache = null;
            if (p != null) {
                final boolean awaitCache = this.firstRun;
                // The cached snapshot is awaited only on first run; get blocks this thread until
                // the preparation task ends, and an ExecutionException from it is logged and
                // leaves cache null.
                if (awaitCache) {
                    try {
                        cache = (CacheSnapshot) p.loadTask.get();
                    } catch (ExecutionException bg) {
                        Log.w("Balance", "first-run balance preparation failed", bg);
                    }
                }
            }
            // A cache counts only when its stored outcome is available; otherwise the probe task
            // is awaited too, so history preparation has finished before balances are read from
            // storage below.
            boolean cacheReady = cache != null && cache.source.isAvailable();
            if (!cacheReady && p != null) {
                try {
                    p.probeTask.get();
                } catch (ExecutionException e) {
                    Log.w("Balance", "first-run history preparation failed", e);
                }
            }
            // The reset runs before any saved balances are read, with a progress message first
            // when a callback was supplied; force is passed straight to resetBalances.
            if (reset) {
                if (progress != null) progress.onProgress(R.string.reset_progress);
                CashLock.resetBalances(ctx, force);
            }
            final boolean shouldCache = postHistory;
            final LinkedHashMap balances = cacheReady ? cache.entries : CashLock.loadSavedBalances(ctx);
            // With postHistory set and no ready cache, a copy of the loaded balances is posted to
            // the view before computation starts; the copy is a separate map from the one the
            // compute call receives.
            if (shouldCache && !cacheReady) {
                LinkedHashMap snapshot = new LinkedHashMap(balances);
                activity.post(new DeferredAction(activity, snapshot, ctx, publishSnapshot, 3));
            }
            final Outcome computed;
            if (cacheReady) computed = cache.source;
            else {
                final ExecutorService bg = MainActivity.BACKGROUND_EXECUTOR;
                // useFallback chooses computeBalancesFast over computeBalances; both get the same
                // balances map and progress callback.
                computed = useFallback ? CashLock.computeBalancesFast(ctx, balances, progress) : CashLock.computeBalances(ctx, balances, progress);
            }
            // After a reset, an available result is replaced by the fallback balances.
            final Outcome adjusted = reset && computed.isAvailable() ? CashLock.fallbackBalances(ctx, progress) : computed;
            final Outcome result = adjusted;
            // ScanResultTask receives the cache flag, preparation, cache, reset flag and balances along
            // with the result, so the UI step knows which path produced it.
            activity.post(new ScanResultTask(activity, cacheReady, p, cache, reset, balances, ctx, result, source, sourceName, useFallback, publishSnapshot));
        } catch (Exception e) {
            Log.w("Balance", "refresh failed", e);
            // The saved balances are re-read as a best effort; if that read also fails, the empty
            // map stays, so DialogTask always gets a non-null map.
            LinkedHashMap saved = new LinkedHashMap();
            try {
                saved = CashLock.loadSavedBalances(ctx);
            } catch (Exception readError) {
                Log.w("Balance", "saved balances unreadable", readError);
            }
            activity.post(new DialogTask(activity, p, reset, saved, ctx, publishSnapshot));
        }
    }
}
