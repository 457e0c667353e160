/*
 * Pairs a `TransactionRecord` with a long version value.
 */
package app.core;

public final class TimedSource {
    public final TransactionRecord row;
    public final long version;

    public TimedSource(TransactionRecord row, long version) {
        this.row = row;
        this.version = version;
    }
}
