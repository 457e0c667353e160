/*
 * A residual span of one account: the part of the balance change between two dated balances
 * (fromDate, toDate) that the transaction messages of that span do not explain, with the number of
 * movements seen in it.
 */
package app.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public final class BalanceSnapshot {
    public final String bank;
    public final String account;
    public final long fromDate;
    public final long toDate;
    public final long amount;
    public final int movements;
    /** The balances that bracket the span: the lower and the higher of its opening and closing balance (0 when not known). */
    public long low, high;

    public BalanceSnapshot(String bank, String account, long fromDate, long toDate, long amount, int movements) {
        this.bank = bank;
        this.account = account;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.amount = amount;
        this.movements = movements;
    }

    /** Set on a span rebuilt from a saved note's provenance (UiFactory.readSavedZaminNotes), not from the ledger. */
    public boolean savedZamin;

    public boolean isSavedZamin() {
        return savedZamin;
    }

    /** The span's identity, as CashLock.snapshotKey gives it. */
    public String key() {
        return CashLock.snapshotKey(this);
    }

    /**
     * The residual spans of these transactions. Taken by date, each account's entries that report
     * a balance open and close spans: a span runs from one such entry to the next, its movements
     * are the entries after the opening one up to the closing one, and its amount is the closing
     * balance less the opening balance less their amounts. Spans whose amount is 0 are fully
     * explained and left out; the rest come in order of their closing date.
     */
    public static ArrayList<BalanceSnapshot> mergeSorted(ArrayList entries) {
        ArrayList<LedgerEntry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingLong(e -> e.date));
        HashMap<String, LedgerEntry> opening = new HashMap<>();
        HashMap<String, long[]> moved = new HashMap<>();
        ArrayList<BalanceSnapshot> spans = new ArrayList<>();
        for (LedgerEntry e : sorted) {
            String key = CashLock.accountKey(e.bank, e.account);
            LedgerEntry open = opening.get(key);
            long[] sum = moved.get(key);
            if (open != null) {
                sum[0] += e.amount;
                sum[1]++;
            }
            if (e.balance == null) continue;
            if (open != null && e.balance - open.balance - sum[0] != 0) {
                BalanceSnapshot span = new BalanceSnapshot(e.bank, e.account, open.date, e.date, e.balance - open.balance - sum[0], (int) sum[1]);
                span.low = Math.min(open.balance, e.balance);
                span.high = Math.max(open.balance, e.balance);
                spans.add(span);
            }
            opening.put(key, e);
            moved.put(key, new long[2]);
        }
        return spans;
    }
}
