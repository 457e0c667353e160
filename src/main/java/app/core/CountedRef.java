/*
 * Holds a `SourceStore` together with an int index.
 */
package app.core;

public final class CountedRef {
    public final int index;
    public final SourceStore entry;

    public CountedRef(SourceStore entry, int index) {
        this.index = index;
        this.entry = entry;
    }
}
