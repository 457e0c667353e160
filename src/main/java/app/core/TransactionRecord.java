/*
 * An incoming transfer read from a bank notice, paired with the message's time in milliseconds.
 */
package app.core;

public final class TransactionRecord {
    public final ParsedTransaction parsed;
    public final long time;

    public TransactionRecord(ParsedTransaction parsed, long time) {
        this.parsed = parsed;
        this.time = time;
    }
}
