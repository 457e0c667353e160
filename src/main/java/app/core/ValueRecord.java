/*
 * One drawn dashboard row: the account it shows, its bank label, its account key, its balance,
 * whether the account is excluded from the total (isIncome) and the row's content-space top.
 */
package app.core;

public final class ValueRecord {
    public final AccountBalance account;
    public final String label;
    public final String currency;
    public final long timestamp;
    public final boolean isIncome;
    public final float scale;

    public ValueRecord(AccountBalance account, String label, String currency, long timestamp, boolean isIncome, float scale) {
        this.account = account;
        this.label = label;
        this.currency = currency;
        this.timestamp = timestamp;
        this.isIncome = isIncome;
        this.scale = scale;
    }
}
