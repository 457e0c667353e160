/*
 * Orders balance snapshots by time, oldest first: by the start of their date range, then by its
 * end. Kind 15 is the residual explainer's list of unaccounted amounts.
 */
package app.core;

import java.util.Comparator;

public final class SnapshotTimeComparator implements Comparator<Object> {
    public final int kind;

    public SnapshotTimeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        BalanceSnapshot x = (BalanceSnapshot) a;
        BalanceSnapshot y = (BalanceSnapshot) b;
        int byStart = Long.compare(x.fromDate, y.fromDate);
        return byStart != 0 ? byStart : Long.compare(x.toDate, y.toDate);
    }
}
