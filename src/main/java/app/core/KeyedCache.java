/*
 * A small least-recently-used map: once it holds more than capacity keys, the key used longest ago
 * is dropped.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyedCache extends LinkedHashMap {
    public final int capacity;

    public KeyedCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
