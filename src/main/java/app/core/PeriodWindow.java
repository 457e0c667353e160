/*
 * Snapshot of a TimeBudget position, together with figures copied from a NegativeBalanceException;
 * when there is no exception, hasWindow is false and every figure is zero.
 */
package app.core;

public final class PeriodWindow {
    public final long sourceDigest;  public final long start;       public final boolean includeEnd;
    public final boolean hasWindow;
    public final long balance;  public final long amount;   public final long limit;     public final long required;
    public final long carry;

    public PeriodWindow(TimeBudget source, long instance, boolean pow, NegativeBalanceException err) {
        this.sourceDigest = source.start; this.start = instance; this.includeEnd = pow;
        this.hasWindow = err != null;
        this.balance = hasWindow ? err.balance : 0L;
        this.amount = hasWindow ? err.amount  : 0L;
        this.limit = hasWindow ? err.limit   : 0L;
        this.required = hasWindow ? err.required    : 0L;
        // carry is limit - 1 only when that exceeds the span: limit 10 with span 5 gives 9, while
        // limit 6 with span 5 gives 0 because 5 is not greater than 5.
        this.carry = hasWindow && err.limit - 1L >  source.span ? err.limit - 1L : 0L;
    }
}
