/*
 * Plain value object: one balance observation of a backup's history, its parser, date, bank,
 * account and balance.
 */
package app.core;

public final class SectionRange {
    public final int type;
    public final long date;
    public final String bank;
    public final String account;
    public final long balance;

    public SectionRange(int type, long date, long balance, String bank, String account) {
        this.type = type;
        this.bank = bank;
        this.account = account;
        this.date = date;
        this.balance = balance;
    }
}
