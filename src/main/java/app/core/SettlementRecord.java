/*
 * One settlement row of a commitment: its row id, the due (civil day, milliseconds) it is about,
 * and whether that due is settled (civil).
 */
package app.core;

public final class SettlementRecord {
    public final long rowId;
    public final long value;
    public final boolean civil;

    public SettlementRecord(long rowId, long value, boolean civil) {
        this.rowId = rowId;
        this.value = value;
        this.civil = civil;
    }
}
