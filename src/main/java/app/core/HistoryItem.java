/*
 * One row of a history page in time order: its time and either the ledger entry or, for a cash
 * gap, the balance snapshot (the other is null).
 */
package app.core;

public final class HistoryItem {
    public final long time;
    public final LedgerEntry entry;
    public final BalanceSnapshot snapshot;

    public HistoryItem(long time, LedgerEntry entry, BalanceSnapshot snapshot) {
        this.time = time;
        this.entry = entry;
        this.snapshot = snapshot;
    }
}
