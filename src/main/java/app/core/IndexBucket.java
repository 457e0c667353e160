/*
 * Holds a priority, a TreeMap kept in descending key order, and an AmountAccumulator. The
 * references are fixed at construction, while the contents of the map and accumulator stay
 * mutable.
 */
package app.core;

import java.util.Collections;
import java.util.TreeMap;

public final class IndexBucket {
    public final TreeMap sorted = new TreeMap<>(Collections.reverseOrder());

    public final int priority;

    public final AmountAccumulator buckets = new AmountAccumulator();

    public IndexBucket(int priority) {
        this.priority = priority;
    }
}
