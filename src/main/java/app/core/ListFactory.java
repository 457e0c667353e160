/*
 * Creates the value collection that a computeIfAbsent call files under a new key. kind says which
 * collection: 18 is the sorted set of begin values that LoadResult.indexRecord keeps per balance
 * key.
 */
package app.core;

import java.util.TreeSet;
import java.util.function.Function;

public final class ListFactory implements Function {
    public final int kind;

    public ListFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object key) {
        return new TreeSet();
    }
}
