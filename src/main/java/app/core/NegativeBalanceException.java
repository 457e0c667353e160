/*
 * Unchecked error carrying the cash balance, the amount, the limit and the required value that
 * stopped an operation, under a fixed message.
 */
package app.core;

public final class NegativeBalanceException extends IllegalArgumentException {
    public final long balance;
    public final long amount;
    public final long limit;
    public final long required;

    public NegativeBalanceException(long balance, long amount, long limit, long required) {
        super("cash balance would become negative");
        this.balance = balance;
        this.amount = amount;
        this.limit = limit;
        this.required = required;
    }
}
