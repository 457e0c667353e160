/*
 * The values a history entry dialog opens with: the ledger entry it edits (null for a new one),
 * its time, the amount text, whether it is a withdrawal, the note, the tags and the loaded
 * note-and-tags record of the entry (null when none was loaded). A recovery draft is one of these
 * too, taken from a dialog's unsaved inputs.
 */
package app.core;

import java.util.List;

public final class HistoryRow {
    public final LedgerEntry entry;
    public final long dateMillis;
    public final String amountText;
    public final boolean withdrawal;
    public final String noteText;
    public final List tags;
    public final LoadResult metadata;

    public HistoryRow(LedgerEntry entry, long dateMillis, String amountText, boolean withdrawal,
            String noteText, List tags, LoadResult metadata) {
        this.entry = entry;
        this.dateMillis = dateMillis;
        this.amountText = amountText;
        this.withdrawal = withdrawal;
        this.noteText = noteText;
        this.tags = tags;
        this.metadata = metadata;
    }
}
