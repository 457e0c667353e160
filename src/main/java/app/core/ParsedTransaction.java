/*
 * Immutable value object holding a title, a note, a creation time, a sort position and flag bits
 * for one transaction.
 */
package app.core;

public final class ParsedTransaction {
    public final String title;
    public final String note;
    public final long createdAt;
    public final int sortOrder;
    public final int flags;

    public ParsedTransaction(String title, String note, long createdAt, int sortOrder, int flags) {
        this.title = title;
        this.note = note;
        this.createdAt = createdAt;
        this.sortOrder = sortOrder;
        this.flags = flags;
    }
}
