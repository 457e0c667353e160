/*
 * Loads the unfiltered history in the background before the history screen asks for it, and keeps
 * loaded results by QueryKey so a render with the same filters and settings starts from a copy
 * instead of loading again. Warm-ups run one at a time on their own thread: a request while one
 * runs waits as next (a newer request replaces it), and HistoryWarmupTask starts it when the
 * running one ends. A cached result is dropped after CACHE_MILLIS, and every one at once when a
 * setting that changes the history (region, calendar) changes.
 */
package app.core;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.solnorel.balance.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HistoryWarmup {
    public static final long CACHE_MILLIS = 5 * 60 * 1000L;
    public static final Object cacheLock = new Object();
    public static final HashMap<QueryKey, CachedEntry> openEntries = new HashMap<>();
    public static final Object queueLock = new Object();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
    public static HistoryWarmupTask current;
    public static HistoryWarmupTask next;
    /** The wait before the next warm-up starts loading, read when its task is built. */
    public static long warmupDelay;
    public static Context appContext;

    /** After the dashboard's refresh: warm up a little later, once the screen has settled. */
    public static void lockActivity(MainActivity activity) {
        appContext = activity.getApplicationContext();
        schedule(1500L);
    }

    /** The user is about to open the history: warm up at once. */
    public static void warmUp() {
        schedule(0L);
    }

    public static void schedule(long delay) {
        if (appContext == null) return;
        synchronized (queueLock) {
            warmupDelay = delay;
            HistoryWarmupTask task = new HistoryWarmupTask(appContext);
            if (current == null) {
                current = task;
                executor.execute(task);
            } else {
                next = task;
            }
        }
    }

    public static void warmUp(Context context, long delay, CancellationSignal signal) throws Exception {
        long until = System.currentTimeMillis() + delay;
        while (System.currentTimeMillis() < until) {
            signal.throwIfCanceled();
            Thread.sleep(Math.min(100L, Math.max(1L, until - System.currentTimeMillis())));
        }
        LinkedHashSet none = new LinkedHashSet();
        ArrayList noTags = new ArrayList();
        boolean jalali = UiFactory.useJalali(context);
        synchronized (CashLock.class) {
            if (getCached(none, none, ProgressReporter.EMPTY, "", noTags, jalali, context) != null) return;
            HistoryResult result = HistoryLoader.loadHistory(context, new RenderRequest(jalali, none, none,
                    ProgressReporter.EMPTY, "", noTags, Collections.emptySet()), null, null, signal);
            putCached(none, none, ProgressReporter.EMPTY, "", noTags, jalali, context, result);
            result.close();
        }
    }

    public static QueryKey keyOf(LinkedHashSet accounts, LinkedHashSet categories, ProgressReporter window,
            String query, ArrayList tags, boolean jalali, Context context) {
        return new QueryKey(accounts, categories, window, query, tags, jalali, ContextSnapshot.create(context, jalali));
    }

    /** A copy of the cached result, for the caller to own and close, or null when none is kept. */
    public static HistoryResult getCached(LinkedHashSet accounts, LinkedHashSet categories, ProgressReporter window,
            String query, ArrayList tags, boolean jalali, Context context) {
        QueryKey key = keyOf(accounts, categories, window, query, tags, jalali, context);
        synchronized (cacheLock) {
            CachedEntry entry = openEntries.get(key);
            return entry == null ? null : entry.resource.copy();
        }
    }

    /** Keeps a copy of result (the caller still owns result itself) and drops it later. */
    public static void putCached(LinkedHashSet accounts, LinkedHashSet categories, ProgressReporter window,
            String query, ArrayList tags, boolean jalali, Context context, HistoryResult result) {
        QueryKey key = keyOf(accounts, categories, window, query, tags, jalali, context);
        CachedEntry entry = new CachedEntry(result.copy());
        CachedEntry old;
        synchronized (cacheLock) {
            old = openEntries.put(key, entry);
        }
        if (old != null) release(old.resource);
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable2(key, entry, 7), CACHE_MILLIS);
    }

    public static void release(HistoryResult result) {
        result.close();
    }

    /** Drops every cached result and stops a running warm-up, whose settings may be stale. */
    public static void invalidate() {
        ArrayList<CachedEntry> dropped;
        synchronized (cacheLock) {
            dropped = new ArrayList<>(openEntries.values());
            openEntries.clear();
        }
        for (CachedEntry entry : dropped) release(entry.resource);
        synchronized (queueLock) {
            if (current != null) current.signal.cancel();
        }
    }
}
