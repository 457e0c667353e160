/*
 * Holds a level count and block size together with an AmountAccumulator and a TreeMap. The map
 * uses reversed natural key order, so iteration yields the largest key first.
 */
package app.core;

import java.util.Collections;
import java.util.TreeMap;

public final class SortedBucket {
    public final int levelCount;
    public final int blockSize;
    public final AmountAccumulator index = new AmountAccumulator();
    /** Entries kept in descending key order. */
    public final TreeMap sortedEntries = new TreeMap<>(Collections.reverseOrder());

    public SortedBucket(int levelCount, int blockSize) {
        this.levelCount = levelCount;
        this.blockSize = blockSize;
    }
}
