/*
 * Groups a start and end time with a LedgerEntry and a BalanceSnapshot; the constructor does no
 * checking, so startTime is not guaranteed to precede endTime.
 */
package app.core;

public final class RangeRecord {
        public final long startTime, endTime;
        public final LedgerEntry range;
        public final BalanceSnapshot summary;
        public RangeRecord(long startTime, long endTime,
                           LedgerEntry range, BalanceSnapshot summary) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.range = range;
            this.summary = summary;
        }
}
