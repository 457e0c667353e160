/*
 * One transaction read from a bank SMS: bank, account (null when the message names none), message
 * time, signed amount, the balance after it when the message gives one, the parser's signature
 * of the message and the message text, and the category and commitment it is filed under.
 */
package app.core;

public final class LedgerEntry {
    public final String bank;
    public final String account;
    public final long date;
    public final long amount;
    public final Long balance;
    public final String signature;
    public final String content;
    /** The category and the commitment ("e2:<series>:...") given to the entry; null until one is. */
    public String category;
    public String commitment;

    public LedgerEntry(String bank, String account, long date, long amount, Long balance, String signature, String content) {
        this.bank = bank;
        this.account = account;
        this.date = date;
        this.amount = amount;
        this.balance = balance;
        this.signature = signature;
        this.content = content;
    }
}
