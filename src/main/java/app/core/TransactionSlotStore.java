/*
 * Captures exactly one LedgerEntry into the first cell of an array supplied by the caller, who
 * holds the same array and sees the stored entry. A second store into the occupied cell throws.
 */
package app.core;

public final class TransactionSlotStore implements JsonSink {
    public final int kind;
    public final LedgerEntry[] slot;

    public TransactionSlotStore(LedgerEntry[] entries, int kind) {
        this.kind = kind;
        this.slot = entries;
    }

    @Override
    public final void accept(LedgerEntry entry) {
        try {
            // Every kind performs the same store; kind only picks the error message. Kinds 0 and 1
            // share the staging text, 2 uses the timeline text, and any other value uses the
            // store-row text.
            switch (kind) {
                case 0:
                    if (slot[0] != null) throw new Exception("multiple staging transactions");
                    slot[0] = entry;
                    return;
                case 1:
                    if (slot[0] != null) throw new Exception("multiple staging transactions");
                    slot[0] = entry;
                    return;
                case 2:
                    if (slot[0] != null) throw new Exception("multiple timeline transactions");
                    slot[0] = entry;
                    return;
                default:
                    if (slot[0] != null) throw new Exception("multiple transactions in a store row");
                    slot[0] = entry;
                    return;
            }
        } catch (Throwable error) {
            // The checked Exception passes out unchanged without a throws clause.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
