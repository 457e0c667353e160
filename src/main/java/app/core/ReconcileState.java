/*
 * Pairs one fixed BalanceSnapshot with public working fields that start at zero or false and are
 * changed directly by other code.
 */
package app.core;

/**
 * Mutable working values kept alongside one balance snapshot.
 */
public final class ReconcileState {
    public final BalanceSnapshot source;
    public long total;
    public int count;
    public int index;
    public long start;
    public int size;
    public long end;
    public boolean flag;

    public ReconcileState(BalanceSnapshot source) {
        this.source = source;
    }



}
