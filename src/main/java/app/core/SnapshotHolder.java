/*
 * Immutable holder that keeps a long version, a LedgerEntry and a BalanceSnapshot together as one
 * value.
 */
package app.core;

public final class SnapshotHolder {
    public final long version;

    public final LedgerEntry entry;

    public final BalanceSnapshot state;

    public SnapshotHolder(long version, LedgerEntry entry, BalanceSnapshot state) {
        this.version = version;
        this.entry = entry;
        this.state = state;
    }
}
