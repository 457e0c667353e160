/*
 * Immutable record of a name, a start and end in milliseconds, a note and a BalanceSnapshot
 * category; CACHE is one shared KeyedCache built with 16.
 */
package app.core;

public final class Transaction {
    public static final KeyedCache CACHE = new KeyedCache(16);
    public final long startMillis, endMillis;
    public final String name, note;
    public final BalanceSnapshot category;
    public Transaction(String name, long startMillis, long endMillis, String note, BalanceSnapshot category) {
        this.name = name;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.note = note;
        this.category = category;
    }
}
