/*
 * Replays the kept messages with their observations read from two open cursors over
 * transaction_observations and balance_observations, both ordered by source_id then id and placed
 * on their first row: replay takes from each cursor the rows of its message, opened and checked as
 * Dispatcher opens them, and hands the message with them to the writer. A row of a message that is
 * not kept is never taken, so the caller finds it left in its cursor.
 */
package app.core;

import android.database.Cursor;

import java.util.ArrayList;

public final class ObservationTask {
    public final RecordWriter writer;
    public final Cursor transactions;
    public final SourceStore source;
    public final Cursor balances;
    public final int kind;

    public ObservationTask(RecordWriter writer, Cursor transactions, SourceStore source, Cursor balances, int kind) {
        this.writer = writer;
        this.transactions = transactions;
        this.source = source;
        this.balances = balances;
        this.kind = kind;
    }

    public void replay(ArchiveWriter record) throws Exception {
        ArrayList<IndexedEntry> entries = new ArrayList<>();
        for (; !transactions.isAfterLast() && transactions.getLong(1) == record.id; transactions.moveToNext()) {
            entries.add(Dispatcher.transactionOf(Dispatcher.open(source, "transaction_observations", transactions)));
        }
        ArrayList<AccountBalance> found = new ArrayList<>();
        for (; !balances.isAfterLast() && balances.getLong(1) == record.id; balances.moveToNext()) {
            found.add(Dispatcher.balanceOf(Dispatcher.open(source, "balance_observations", balances), record));
        }
        writer.writeEntries(new ParsedSms(record.id, record.address, record.body, record.time, record.rule), entries, found);
    }
}
