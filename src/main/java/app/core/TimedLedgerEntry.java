/*
 * Pairs a history entry with the message time it was grouped under.
 */
package app.core;

public final class TimedLedgerEntry {
    public final long time;
    public final LedgerEntry entry;
    public TimedLedgerEntry(long time, LedgerEntry entry) {
        this.time = time;
        this.entry = entry;
    }
}
