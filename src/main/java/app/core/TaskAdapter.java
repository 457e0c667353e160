/*
 * One class serves many jobs, picking a branch by the kind passed with its payload and
 * implementing several callback interfaces so one object can be handed to whichever API needs it.
 * Each branch casts the payload to the type it expects, so kind and payload must match or a
 * ClassCastException follows. Jobs include table rewrites, paging guards, activity refreshes,
 * editor work and building text that explains a figure or row. For a figure, describe feeds a
 * ReconcileState through a second adapter whose accept method fills it, then reads the gathered
 * values to decide whether a balance equation can be shown.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.OnboardingActivity;
import com.solnorel.balance.R;
import com.solnorel.balance.ScanDiagnosticsActivity;
import com.solnorel.balance.SenderShareActivity;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class TaskAdapter implements Refreshable, Resolver, JsonSink, JsonValueReader, CryptoTask, PayloadDecryptor {
    /**
     * Selects the branch in every method that switches; methods without a switch ignore it.
     */
    public final int kind;
    public final Object payload;

    public TaskAdapter(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override public void execute(JsonSink snapshot) {
        // Every row of the payload list is appended in list order; the sink must be a
        // RecordConsumer.
        for (final LedgerEntry row : (List<LedgerEntry>) payload) ((RecordConsumer) snapshot).accept(row);
    }

    /**
     * Runs one of two rewrites of the transactions table using the database and cipher the
     * callback carries; any throwable, checked or not, leaves unchanged through rethrow.
     */
    @Override public Object decrypt(Scanner callback) {
        try {
            switch (kind) {
                case 17: {
                    Context context = (Context) payload;
                    Object result = Boolean.FALSE;
                    // With a null callback nothing is touched and FALSE is returned.
                    if (callback != null) {
                        boolean changed = false;
                        {
                            final SQLiteDatabase db = callback.database;
                            // Highest ordinal seen so far; starting at -1 makes the first page
                            // begin at the lowest ordinal, and column 0 of DeviceIds.columns is
                            // read as the ordinal.
                            long after = -1L;
                            // Pages through rows by ordinal and rewrites those whose account name normalizes differently.
                            while (true) {
                                final List<Long> ordinals = new ArrayList<>(256);
                                final List<LedgerEntry> rows = new ArrayList<>(256);
                                // Keyset paging: each query returns at most 256 rows with ordinal
                                // above the last one seen, in ascending order, so every page
                                // starts where the previous ended without an offset.
                                try (Cursor cursor = db.query("transactions", DeviceIds.columns, "ordinal > ?", new String[]{Long.toString(after)}, null, null, "ordinal ASC", Integer.toString(256))) {
                                    while (cursor.moveToNext()) {
                                        after = cursor.getLong(0);
                                        ordinals.add(after);
                                        rows.add(callback.readEntry(cursor));
                                    }
                                }
                                // A first pass collects only the rows whose account name would
                                // change and reports them through showMigrationProgress before
                                // anything is written.
                                final ArrayList<LedgerEntry> changedPreview = new ArrayList<>();
                                for (final LedgerEntry e : rows) {
                                    final String old = e.account, clean = KeyBuilder.normalizeAccount(e.bank, old);
                                    if (!DeviceIds.sameKey(old, clean)) {
                                        changedPreview.add(e);
                                    }
                                }
                                if (!changedPreview.isEmpty())
                                    UiFactory.runInTransaction(context, 0, false, true, new EntryCollector(changedPreview));
                                for (int i = 0; i < rows.size(); i++) {
                                    final LedgerEntry e = rows.get(i); // e is old, n is new
                                    final String old = e.account, clean = KeyBuilder.normalizeAccount(e.bank, old);
                                    if (!DeviceIds.sameKey(clean, old)) {
                                        // The replacement keeps every field but the name; its
                                        // payload column is resealed from a one-element serialized
                                        // list, with associated data built from the row's ordinal.
                                        final LedgerEntry n = new LedgerEntry(e.bank, clean, e.date, e.amount, e.balance, e.signature, e.content);
                                        final ContentValues v = callback.toValues(n);
                                        final FrameCipher cachedPayload = callback.cipher;
                                        final byte[] serialized = CashLock.serialize(Collections.singletonList(n));
                                        final long target = ordinals.get(i);
                                        final byte[] aad = DeviceIds.rowAad(target);
                                        v.put("payload", cachedPayload.seal(serialized, aad));
                                        // Exactly one row must match the ordinal; any other count
                                        // aborts the migration with an exception.
                                        if (db.update("transactions", v, "ordinal=?",
                                                new String[]{Long.toString(target)}) != 1)
                                            throw new Exception("account migration row disappeared");
                                        changed = true;
                                    }
                                }
                                // A short page means the table is used up; the Long.MAX_VALUE
                                // check ends the loop since no larger ordinal could follow.
                                if (rows.size() < 256 || after == Long.MAX_VALUE) break;
                            }
                            // Listeners are notified once and only when at least one row was
                            // rewritten; the same flag is returned.
                            if (changed) callback.notifyChange();
                            result = changed;
                        }
                    }
                    return result;
                }
                default: {
                    // The table is emptied, then DeviceIds.forEach walks the payload adapter with
                    // a RecordConsumer that shares a one-element ordinal counter starting at 0;
                    // TRUE is always returned on success.
                    final TaskAdapter e = (TaskAdapter) payload;
                    callback.database.delete("transactions", null, null);
                    final long[] ordinal = {0L};
                    DeviceIds.forEach(e, new RecordConsumer(callback, ordinal, 1));
                    callback.notifyChange();
                    return Boolean.TRUE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override public Object readValue(EntryStore store) {
        // Guards paged reads: label and source must equal the expected ones, with two nulls
        // counting as equal, or paging stops with IllegalStateException; on a match the store is
        // read with the expected count and timestamp.
        final StorePage expected = (StorePage) payload;
        final String actualLabel = store.label, actualSource = store.source;
        if (!(expected.label == null ? actualLabel == null : expected.label.equals(actualLabel)) ||
                !(expected.source == null ? actualSource == null : expected.source.equals(actualSource))) {
            throw new IllegalStateException("metadata changed; restart paging");
        }
        return store.readPage(expected.count, expected.timestamp);
    }

    @Override public void refresh() {
        // Each branch re-renders the activity given as payload; any kind not listed is treated as
        // a SenderShareActivity.
        switch (kind) {
            case 0: {
                AboutActivity activity = (AboutActivity) payload;
                int mode = AboutActivity.MODE;
                activity.render();
                break;
            }
            case 5: {
                CommitmentsActivity activity = (CommitmentsActivity) payload;
                long[] offsets = CommitmentsActivity.REMINDER_OFFSETS;
                activity.reload();
                activity.render();
                activity.updateSelection(null);
                break;
            }
            case 10: {
                HistoryActivity activity = (HistoryActivity) payload;
                activity.render();
                break;
            }
            case 11: {
                MainActivity activity = (MainActivity) payload;
                // The pending lock is taken and the field nulled before it runs, so it runs at
                // most once here even if it sets a new pending lock; the controller resumes and
                // rendering happens only afterwards.
                LockTask pending = activity.pendingAction;
                activity.pendingAction = null;
                activity.syncLockView();
                if (pending != null) pending.run();
                activity.balanceController.updateContent();
                activity.maybeRunPendingRefresh();
                break;
            }
            case 13: {
                OnboardingActivity activity = (OnboardingActivity) payload;
                int mode = OnboardingActivity.INITIAL_STEP;
                activity.render();
                break;
            }
            case 14: {
                ScanDiagnosticsActivity activity = (ScanDiagnosticsActivity) payload;
                int mode = ScanDiagnosticsActivity.MODE;
                activity.render();
                break;
            }
            default: {
                SenderShareActivity activity = (SenderShareActivity) payload;
                activity.render();
                break;
            }
        }
    }

    @Override public Object resolve(DataSource dataSource) {
        switch (kind) {
            case 1: {
                ResultListener callback = (ResultListener) payload;
                // The data source is wrapped in a holder that is open only while onResult runs;
                // finally closes it even if the callback throws, so a holder kept past the call
                // reads as closed.
                final EditorHolder holder = new EditorHolder();
                holder.open = true;
                holder.editor = dataSource;
                try {
                    callback.onResult(holder);
                } finally {
                    holder.open = false;
                }
                return null;
            }
            case 2:
                dataSource.save((CalendarConverter) payload);
                return Boolean.TRUE;
            case 3: {
                // Counts settlements stored for the snapshot's definition id whose settled flag
                // equals cached; incrementExact throws rather than wrapping past
                // Integer.MAX_VALUE.
                final SettlementList query = (SettlementList) payload;
                int count = 0;
                try (Cursor cursor = dataSource.db.query("settlements", new String[]{"id", "lookup", "payload"}, "definition_id=?", new String[]{Long.toString(query.version)}, null, null, "id ASC")) {
                    while (cursor.moveToNext()) {
                        if (dataSource.readSettlement(cursor, query.version).settled == query.cached) {
                            count = Math.incrementExact(count);
                        }
                    }
                }
                return count;
            }
            default:
                ((PagedIterator) payload).source.verifyConsistency(dataSource);
                return null;
        }
    }

    /**
     * Builds a multi-line explanation: kind 7 describes a definition's source, kind 8 a balance
     * figure with its equation, and anything else a single ledger entry.
     */
    public String describe(Context context) throws IOException {
        switch (kind) {
            case 7: {
                final AccountBalance definition = (AccountBalance) payload;
                final Pattern pattern = OtpPattern.pattern;
                final EditorHolder resolved = new EditorHolder();
                Dispatcher.dispatch(context, 128, new TaskHandler(definition, resolved, 10));
                // describeSource reads resolved right after dispatch returns, so the TaskHandler
                // must have filled it by then.
                return UiFactory.describeSource(context, resolved, definition.amount);
            }
            case 8: {
                final BalanceSnapshot expected = (BalanceSnapshot) payload;
                final StringBuilder out = new StringBuilder(context.getString(R.string.figure_sourced));
                final Pattern pattern = OtpPattern.pattern;
                // The state starts fresh for each call and is filled by visitEntries through a
                // kind 6 adapter whose accept method updates it.
                final ReconcileState parse = new ReconcileState(expected);
                DeviceIds.visitEntries(context, 256, new TaskAdapter(parse, 6));
                Calculation equation;
                // The equation is only shown when exactly one start and one end balance bracket all rows and it balances.
                if (!parse.flag && parse.count == 1 && parse.size == 1 && parse.index == expected.movements
                        && expected.fromDate < expected.toDate) {
                    try {
                        // Example: start 1000, end 1600 and total 500 give 1600 - 1000 - 500 =
                        // 100, so the equation is shown only if expected.balance is 100; overflow
                        // in either subtraction hides it instead.
                        if (Math.subtractExact(Math.subtractExact(parse.end, parse.start), parse.total) == expected.amount) {
                            equation = new Calculation(parse.start, parse.end, parse.total);
                        } else {
                            equation = null;
                        }
                    } catch (ArithmeticException e) {
                        equation = null;
                    }
                } else {
                    equation = null;
                }
                // Numbers are integer-formatted in the app's number locale and passed in the order
                // end, start, total, balance.
                String text = equation == null ? context.getString(R.string.figure_calculation_unavailable)
                        : context.getString(R.string.figure_calculation,
                        NumberFormat.getIntegerInstance(UiFactory.numberLocale(context)).format(equation.end),
                        NumberFormat.getIntegerInstance(UiFactory.numberLocale(context)).format(equation.start),
                        NumberFormat.getIntegerInstance(UiFactory.numberLocale(context)).format(equation.total),
                        NumberFormat.getIntegerInstance(UiFactory.numberLocale(context)).format(expected.amount));
                UiFactory.appendLine(out, text);
                UiFactory.appendLine(out, context.getString(R.string.figure_residual_caution));
                UiFactory.appendLine(out, context.getString(R.string.figure_personal));
                // The note is looked up by the figure's annotation key; when there is none, the
                // no-annotation line is added instead.
                final String note = UiFactory.readNote(context, CashLock.snapshotKey(expected));
                UiFactory.appendLine(out, note == null ? context.getString(R.string.figure_no_annotation)
                        : context.getString(R.string.row_fact_note, note));
                return out.toString();
            }
            default: {
                LedgerEntry entry = (LedgerEntry) payload;
                final StringBuilder out = new StringBuilder(context.getString(R.string.figure_sourced));
                final Long balance = entry.balance;
                // The entry's categoryId, when not null, is formatted as the reported balance
                // line.
                if (balance != null)
                    UiFactory.appendLine(out, context.getString(R.string.figure_reported_balance,
                            NumberFormat.getIntegerInstance(UiFactory.numberLocale(context)).format(balance)));
                String key = CashLock.entryKey(entry);
                // The lookup stays open only for this block and closes after the last read;
                // lookupValue slots 2, 3, 5 and 1 supply reason, channel, merchant and note.
                try (MetadataLookup lookup = MetadataLookup.open(context)) {
                    final String reason = BankPatterns.reasonFor(context, lookup.note(key, 2));
                    final String channel = BankPatterns.channelFor(context, lookup.note(key, 3));
                    final String merchant = lookup.note(key, 5);
                    if (reason != null)
                        UiFactory.appendLine(out, context.getString(R.string.row_fact_reason, reason));
                    if (channel != null)
                        UiFactory.appendLine(out, context.getString(R.string.row_fact_channel, channel));
                    if (merchant != null)
                        UiFactory.appendLine(out, context.getString(R.string.row_fact_merchant, SmsParser.cleanMerchant(merchant)));
                    // A failure while resolving the source is replaced by one error line, so the
                    // personal section still follows.
                    try {
                        final Pattern pattern = OtpPattern.pattern;
                        final EditorHolder resolved = new EditorHolder();
                        Dispatcher.dispatch(context, 128, new TaskHandler(entry, resolved, 9));
                        UiFactory.appendLine(out, UiFactory.describeSource(context, resolved, entry.amount));
                    } catch (Exception e) {
                        UiFactory.appendLine(out, context.getString(R.string.figure_source_error));
                    }
                    UiFactory.appendLine(out, context.getString(R.string.figure_personal));
                    final String note = lookup.note(key, 1);
                    final List<String> tags = lookup.tags(key);
                    if (note != null)
                        UiFactory.appendLine(out, context.getString(R.string.row_fact_note, note));
                    if (!tags.isEmpty())
                        UiFactory.appendLine(out, context.getString(R.string.row_fact_tags, TextUtils.join(", ", tags)));
                    // The no-annotation line appears only when there is neither a note nor any
                    // tag.
                    if (note == null && tags.isEmpty())
                        UiFactory.appendLine(out, context.getString(R.string.figure_no_annotation));
                }
                return out.toString();
            }
        }
    }

    /**
     * Adds one ledger entry to the ReconcileState; entries of another type or name, or with an
     * amount outside start..end inclusive, are ignored.
     */
    @Override public void accept(LedgerEntry entry) {
        final ReconcileState parse = (ReconcileState) payload;
        final String type = entry.bank;
        final Long balance = entry.balance;
        final BalanceSnapshot snapshot = parse.source;
        if (!Objects.equals(type, snapshot.bank) || !Objects.equals(entry.account, snapshot.account) ||
                entry.date < snapshot.fromDate || entry.date > snapshot.toDate) return;
        // An entry exactly at start only supplies the opening balance and bumps count; every other
        // entry in range adds its date to total and bumps index. Example: start 10, end 20,
        // entries at 10 (balance 1000), 15 (date 200) and 20 (balance 1500, date 300) give count
        // 1, size 1, total 500, index 2.
        if (entry.date == snapshot.fromDate) {
            if (balance != null) { parse.start = balance; parse.count++; }
        } else {
            if (balance != null) {
                // A balance at end sets the closing balance and size; a balance strictly inside
                // the range sets flag, which keeps describe from showing the equation.
                if (entry.date == snapshot.toDate) { parse.end = balance; parse.size++; }
                else parse.flag = true;
            }
            // Overflow of the running total also sets flag instead of throwing.
            try { parse.total = Math.addExact(parse.total, entry.amount); }
            catch (ArithmeticException e) { parse.flag = true; }
            parse.index++;
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as-is; the RuntimeException return type
        // only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
