/*
 * One settlement row of a commitment: its row id, the due (civil day, milliseconds) it is about,
 * and whether that due is settled.
 */
package app.core;

public final class SettlementRecord {
    public final long rowId;
    public final long day;
    public final boolean settled;

    public SettlementRecord(long rowId, long day, boolean settled) {
        this.rowId = rowId;
        this.day = day;
        this.settled = settled;
    }
}
