/*
 * Holds a timestamp, a flag and a converter, and computes the converted offset once in the
 * constructor, so readers use the stored offset instead of calling convert again.
 */
package app.core;

public final class TimedSnapshot {
    public final CalendarConverter zone;
    public final long timestamp;
    public final boolean flag;
    public final long offset;

    public TimedSnapshot(CalendarConverter zone, long timestamp, boolean flag) {
        this.zone = zone;
        this.timestamp = timestamp;
        this.flag = flag;
        // A null zone throws here, since convert is called during construction.
        this.offset = zone.amountFor(timestamp);
    }
}
