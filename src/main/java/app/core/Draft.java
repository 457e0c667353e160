/*
 * Editable record whose name, currency and amount are fixed at construction; the other fields
 * start null or zero and are set later.
 */
package app.core;

public final class Draft {
    public final String name;
    public final String currency;
    public final long amount;
    public LedgerEntry category;
    public Long sortKey;
    public String memo;
    public long updatedAt;
    public String note;

    public Draft(String name, String currency, long amount) {
        this.name = name;
        this.currency = currency;
        this.amount = amount;
    }

}
