/*
 * Immutable holder that keeps a long version, a LedgerEntry and a BalanceSnapshot together as one
 * value.
 * A history page's row (HistoryLoader.buildHistoryResult): its time, and either the ledger entry or,
 * for a cash gap, the balance snapshot (the other null).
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
