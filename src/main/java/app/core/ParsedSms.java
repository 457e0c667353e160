/*
 * One bank message as the message store keeps it: its row id in the store, the sender address, the
 * body (null when the store kept none), the arrival time in milliseconds and the number of the
 * parser rule that read it. Transactions and balances read from the message are attached to it.
 */
package app.core;

public final class ParsedSms {
    public final long id;
    public final String sender;
    public final String body;
    public final long arrival;
    public final int rule;

    public ParsedSms(long id, String sender, String body, long arrival, int rule) {
        this.id = id;
        this.sender = sender;
        this.body = body;
        this.arrival = arrival;
        this.rule = rule;
    }
}
