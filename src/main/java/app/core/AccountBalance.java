/*
 * One account's latest balance as read from a bank SMS: the bank, the balance, the message time,
 * the sender that reported it and the account number (null when the message names none).
 */
package app.core;

public final class AccountBalance {
    public final String bank;
    public final long amount;
    public final long timestamp;
    public final String details;
    public final String account;

    public AccountBalance(String bank, long amount, long timestamp, String details, String account) {
        this.bank = bank;
        this.amount = amount;
        this.timestamp = timestamp;
        this.details = details;
        this.account = account;
    }
}
