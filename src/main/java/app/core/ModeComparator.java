/*
 * Orders the scan diagnostics' per-bank match counts (bank id to a one-element count array):
 * the highest count first, equal counts by bank id. The mode is the ordering the caller asks for;
 * 19, the per-bank counts, is the one there is.
 */
package app.core;

import java.util.Comparator;
import java.util.Map;

public final class ModeComparator implements Comparator<Map.Entry<String, int[]>> {
    public final int mode;

    public ModeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Map.Entry<String, int[]> a, Map.Entry<String, int[]> b) {
        int byCount = Integer.compare(b.getValue()[0], a.getValue()[0]);
        return byCount != 0 ? byCount : a.getKey().compareTo(b.getKey());
    }
}
