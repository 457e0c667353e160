/*
 * Forwards each ledger entry to a callback along with a running sequence number. The number is
 * kept in a one-element long array shared with whoever created the consumer, so the count
 * continues across calls and stays visible to the caller. Both kinds take the same path.
 */
package app.core;

public final class RecordConsumer implements JsonSink {
    public final int kind;
    public final Scanner target;
    public final long[] counter;

    /**
     * The serial array is a mutable box and must have at least one element. Its current value
     * becomes the first index handed out.
     */
    public RecordConsumer(Scanner snapshot, long[] serial, int kind) {
        this.kind = kind;
        this.target = snapshot;
        this.counter = serial;
    }

    @Override
    public final void accept(LedgerEntry entry) {
        switch (kind) {
            case 0:
                // Post-increment through the shared array: with counter[0] == 5 the entry is
                // reported as 5 and the counter is left at 6, so consecutive entries get 5, 6, 7
                // and so on.
                long seq = this.counter[0];
                this.counter[0] = seq + 1;
                this.target.emit(seq, entry);
                return;
            default:
                long idx = this.counter[0];
                this.counter[0] = idx + 1;
                this.target.emit(idx, entry);
                return;
        }
    }
}
