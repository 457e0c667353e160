/*
 * A commitment definition row as far as a reader checks it: the version it was stored with.
 */
package app.core;

public final class Definition {
    public final long version;

    public Definition(long version) {
        this.version = version;
    }
}
