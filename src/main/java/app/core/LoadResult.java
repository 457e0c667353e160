/*
 * Holds two untyped slots whose meaning depends on how the object was built. compute sums the
 * weighted totals of commitment records as BigIntegers: receivables go to primary, debts
 * (negative amounts) to secondary. onProgress needs primary to be a MainActivity, and indexRecord needs secondary
 * to be a HashSet and primary a HashMap. The string-and-list constructor keeps a trimmed string
 * and a read-only copy of the list. Calling a method that does not match how the object was filled
 * throws ClassCastException.
 */
package app.core;

import com.solnorel.balance.MainActivity;

import java.io.Serializable;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;

public final class LoadResult implements ProgressCallback {
    public Object primary;
    public Serializable secondary;

    public LoadResult(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = (Serializable) secondary;
    }
    public static LoadResult compute(List recorders, CalendarType account, long since) {
        LoadResult r = new LoadResult();
        // Both sums start at zero, so an empty list yields zero and zero.
        r.primary = r.secondary = BigInteger.ZERO;
        if (!recorders.isEmpty()) {
            // The period bounds from since and account give one start date, which is shared by
            // every DailyBalance in the loop.
            int[] bounds = CalendarConverter.toDateParts(since, account);
            LocalDate first = ResultCallback.dateOf(bounds[0], bounds[1], account.daysInMonth(bounds[0], bounds[1]), account);
            for (CalendarConverter record : (List<CalendarConverter>) recorders) {
                DailyBalance balance = new DailyBalance(record, account, first);
                if (record.isNegative()) r.secondary = ((BigInteger) r.secondary).add(balance.weightedTotal);
                else r.primary = ((BigInteger) r.primary).add(balance.weightedTotal);
            }
        }
        return r;
    }
    @Override public void onProgress(int total) {
        ((MainActivity) primary).runOnUiThread(new DelayedRefresh(this, total, 3));
    }
    // Counted progress goes to the activity's progress bar (ProgressUpdater) once per percent; the
    // one-element long array in secondary keeps the last percent posted.
    @Override public void onProgress(long done, long total) {
        long[] last = (long[]) secondary;
        long percent = total <= 0 ? 0 : done * 100 / total;
        if (percent == last[0]) return;
        last[0] = percent;
        ((MainActivity) primary).runOnUiThread(new ProgressUpdater(this, total, done));
    }
    public void indexRecord(TimedEntry entry) {
        String key = entry.label;
        // Every non-null label is added to the set; entries with a null label are ignored
        // entirely.
        if (key != null) {
            ((HashSet) secondary).add(key);
            // Only labels that start with "e2:" and contain ":a:" also record their begin value,
            // in the NavigableSet filed under BalanceStore.keyOf(label).
            if (key.startsWith("e2:") && key.contains(":a:")) {
                ((NavigableSet) ((HashMap) primary).computeIfAbsent(BalanceStore.keyOf(key), new ListFactory(18))).add(entry.begin);
            }
        }
    }
    public LoadResult(String loadedRoots, List usedRoots) {
        // A null string becomes an empty string, and surrounding whitespace is trimmed.
        this.secondary = loadedRoots == null ? "" : loadedRoots.trim();
        this.primary = Collections.unmodifiableList(new ArrayList(usedRoots));
    }
    public LoadResult() {
    }
}
