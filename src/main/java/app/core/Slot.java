/*
 * Immutable holder that pairs a history entry with a start time, end time, count and flag; all of
 * them are set once in the constructor.
 */
package app.core;

public final class Slot {
    public final LedgerEntry item;
    public final long startTime;
    public final long endTime;
    public final int count;
    public final boolean flag;

    public Slot(LedgerEntry value, long startTime, long endTime, int count, boolean flag) {
        this.item = value;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.flag = flag;
    }
}
