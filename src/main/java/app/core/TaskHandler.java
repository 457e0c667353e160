/*
 * Runs one of several callbacks picked by kind, with primary and secondary holding that kind's
 * inputs and outputs, which each branch casts to the types it needs. When archive entries are
 * written, it can collect encoded entries by message key, parse a bank text message into a
 * transaction record, or flag a match against a target entry or filter. When a session is
 * resolved, it can work out a commitment's next occurrence, check a definition's version, or apply
 * a condition before delegating. It also applies staged commitment deletions, writes state values,
 * filters history entries by date range and collects occurrence timestamps.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Callback shared by several operations; {@code kind} selects which behaviour runs.
 */
public final class TaskHandler implements ResultListener, RecordWriter, JsonSink, JsonValueReader, Resolver, LongListener {
    /**
     * Branch selector: every interface method switches on it, and any value without its own case
     * runs that method's default branch, whose casts of primary and secondary must then succeed or
     * a ClassCastException is thrown.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public TaskHandler(Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void writeEntries(ParsedSms writer, ArrayList tagged, ArrayList entries) {
        switch (kind) {
            case 1 -> {
                var archiveFilter = (HashSet) primary;
                var keys = (HashMap) secondary;
                // The key is built from address, body and time, so the same message always yields
                // the same key for both the filter lookup and the grouping.
                String archiveDigest = Keys.messageKey(writer.sender, writer.body, writer.arrival);
                if (archiveFilter.contains(archiveDigest)) {
                    // Every tagged entry of a selected message is encoded and appended under its
                    // key; computeIfAbsent creates the list on first use, so repeated calls keep
                    // adding to it.
                    for (Object o : tagged) {
                        IndexedEntry message = (IndexedEntry) o;
                        ((List) keys.computeIfAbsent(archiveDigest, k -> new ArrayList<>()))
                                .add(EntryCodec.encode(message.entry));
                    }
                }
            }
            // Parses the body into at most one transaction, then, whether or not parsing
            // succeeded, registers the highest-index tagged entry.
            case 2 -> {
                var collector = (ArrayList) primary;
                var targetKeys = (HashMap) secondary;
                String bank = BankSms.SENDERS.get(writer.sender);
                long messageTime = writer.arrival;
                String body = writer.body;
                HashMap senders = BankSms.SENDERS;
                ParsedTransaction parsed = null;
                // Expected layout: kind line, name line, amount line and detail line,
                // followed by a time line unless the bank omits it.
                parse: {
                    // A null or empty body produces no record, but control still reaches the entry
                    // registration after the block.
                    if (body == null || body.isEmpty()) {
                        break parse;
                    }
                    // Only two listed sender values and those accepted by omitsTime go on; any
                    // other sender leaves parsed null.
                    if (!"Pasargad".equals(bank) && !"Blu".equals(bank) && !BankSms.omitsTime(bank)) {
                        break parse;
                    }
                    // Both comma-like code points become ASCII commas so the amount group parses
                    // once commas are removed, and all line endings become \n before splitting.
                    String text = Util.normalize(body).replace("\u066c", ",").replace("\u060c", ",")
                            .replace("\r\n", "\n").replace('\r', '\n');
                    ArrayList lines = new ArrayList<>();
                    ArrayList normalizedLines = new ArrayList<>();
                    // Blank lines are dropped below, so indices count only non-empty lines:
                    // "A\n\nB\n" gives the list [A, B].
                    for (String raw : text.split("\n", -1)) {
                        String line = "";
                        if (raw != null) {
                            // Strips invisible bidi direction marks (U+202A to U+202E, U+200E,
                            // U+200F), trims, and collapses whitespace runs to single spaces.
                            line = raw.replaceAll("[\\u202A-\\u202E\\u200E\\u200F]", "").trim()
                                    .replaceAll("\\s+", " ");
                        }
                        if (!line.isEmpty()) {
                            lines.add(line);
                            // lines and normalizedLines stay index-aligned: the raw form is kept
                            // for the name, the normalized form for pattern matching.
                            normalizedLines.add(Util.normalizeLine(line));
                        }
                    }
                    int kindIndex = -1;
                    int amountIndex = -1;
                    int detailIndex = -1;
                    long amount = 0L;
                    for (int index = 0; index < normalizedLines.size(); index++) {
                        String line = (String) normalizedLines.get(index);
                        if (BankSms.KIND_LINE.matcher(line).matches()) {
                            // A second kind line rejects the whole message; the detail and amount
                            // lines follow the same rule, so each must appear exactly once.
                            if (kindIndex >= 0) {
                                break parse;
                            }
                            kindIndex = index;
                        }
                        if (BankSms.DETAIL_LINE.matcher(line).matches()) {
                            if (detailIndex >= 0) {
                                break parse;
                            }
                            detailIndex = index;
                        }
                        Matcher matcher = BankSms.AMOUNT_LINE.matcher(line);
                        boolean matches = matcher.matches();
                        // One sender value also accepts an alternate amount pattern when the
                        // standard one fails.
                        if (!matches && "Mehr".equals(bank)) {
                            matcher = BankSms.MEHR_AMOUNT_LINE.matcher(line);
                            matches = matcher.matches();
                        }
                        if (!matches) {
                            // Amount wording outside a well-formed amount line rejects the message
                            if (line.contains("\u0645\u0628\u0644\u063a")
                                    || line.contains("\u0631\u06cc\u0627\u0644")
                                    || line.contains("\u062a\u0648\u0645\u0627\u0646")) {
                                break parse;
                            }
                            continue;
                        }
                        if (amountIndex >= 0) {
                            break parse;
                        }
                        try {
                            // Group 1 has its commas removed, so "1,250,000" becomes 1250000; a
                            // value too large for a long throws NumberFormatException and rejects
                            // the message.
                            amount = Long.parseLong(matcher.group(1).replace(",", ""));
                        } catch (NumberFormatException e) {
                            break parse;
                        }
                        if (amount <= 0L) {
                            break parse;
                        }
                        amountIndex = index;
                    }
                    // Enforces a fixed order of kind, name, amount and detail on consecutive
                    // lines: with kind at index 1, amount must be at 3 and detail at 4.
                    if (kindIndex < 0 || amountIndex != kindIndex + 2 || detailIndex != amountIndex + 1) {
                        break parse;
                    }
                    boolean headerMatches;
                    // Each sender fixes where the kind line sits and the exact normalized header
                    // line(s) before it; two senders need no header because kind is first; any
                    // other sender is rejected.
                    switch (bank) {
                        case "Mellat" -> headerMatches = kindIndex == 1
                                && "\u0628\u0627\u0646\u06a9 \u0645\u0644\u062a".equals(normalizedLines.get(0));
                        case "Saderat" -> headerMatches = kindIndex == 1
                                && "\u0628\u0627\u0646\u06a9 \u0635\u0627\u062f\u0631\u0627\u062a"
                                .equals(normalizedLines.get(0));
                        case "Blu" -> headerMatches = kindIndex == 2
                                && "\u0628\u0644\u0648".equals(normalizedLines.get(0))
                                && "\u0628\u0641\u0631\u0645\u0627\u06cc\u06cc\u062f \u0631\u0645\u0632 \u067e\u0648\u06cc\u0627"
                                .equals(normalizedLines.get(1));
                        case "Mehr", "Parsian" -> headerMatches = kindIndex == 0;
                        case "Melli" -> headerMatches = kindIndex == 1
                                && "\u0628\u0627\u0646\u06a9 \u0645\u0644\u06cc".equals(normalizedLines.get(0));
                        case "Pasargad" -> headerMatches = kindIndex == 1
                                && "\u067e\u0627\u0633\u0627\u0631\u06af\u0627\u062f".equals(normalizedLines.get(0));
                        default -> headerMatches = false;
                    }
                    if (!headerMatches) {
                        break parse;
                    }
                    // The name is the single line between kind and amount, and its raw,
                    // non-normalized form goes into the record.
                    int nameIndex = kindIndex + 1;
                    String name = (String) lines.get(nameIndex);
                    String normalizedName = (String) normalizedLines.get(nameIndex);
                    // Rejects names over 120 characters, names without a letter, names made only
                    // of digits, mask characters and punctuation, and names matching either reject
                    // pattern.
                    if (name.length() > 120 || !name.matches(".*\\p{L}.*")
                            || name.matches("[0-9xX*# .,:/\\-]+")
                            || BankSms.NAME_REJECT.matcher(normalizedName).find()
                            || BankSms.NAME_REJECT_OTHER.matcher(normalizedName).find()) {
                        break parse;
                    }
                    // For senders without a time line, the detail line must be the last one; one
                    // sender may instead have exactly two trailing lines matching its footer
                    // patterns. Hour and minute are stored as -1.
                    if (BankSms.omitsTime(bank)) {
                        if ("Mehr".equals(bank)) {
                            if (normalizedLines.size() != detailIndex + 1
                                    && (normalizedLines.size() != detailIndex + 3
                                    || !BankSms.MEHR_FOOTER.matcher((CharSequence) normalizedLines.get(detailIndex + 1))
                                    .matches()
                                    || !BankSms.MEHR_LAST_LINE.matcher((CharSequence) normalizedLines.get(detailIndex + 2))
                                    .matches())) {
                                break parse;
                            }
                        } else if (normalizedLines.size() != detailIndex + 1) {
                            break parse;
                        }
                        parsed = new ParsedTransaction(bank, name, amount, -1, -1);
                        // Leaves the block with parsed already set, so the time-line checks below
                        // are skipped.
                        break parse;
                    }
                    // Otherwise exactly one line must follow the detail line and match TIME_LINE;
                    // any other layout leaves parsed null. Seconds default to 0 and are
                    // range-checked but not stored, so a time such as 24:00 rejects.
                    if (normalizedLines.size() == detailIndex + 2) {
                        Matcher matcher = BankSms.TIME_LINE.matcher((CharSequence) normalizedLines.get(detailIndex + 1));
                        if (matcher.matches()) {
                            int hour = Integer.parseInt(matcher.group(1));
                            int minute = Integer.parseInt(matcher.group(2));
                            int second = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
                            if (hour <= 23 && minute <= 59 && second <= 59) {
                                parsed = new ParsedTransaction(bank, name, amount, hour, minute);
                            }
                        }
                    }
                }
                // The record pairs the parsed transaction with the writer's message time.
                if (parsed != null) {
                    collector.add(new TransactionRecord(parsed, messageTime));
                }
                // Finds the largest index among the tagged entries; with an empty list it stays -1
                // and nothing is registered. All entries sharing that index are registered.
                int maxIndex = -1;
                for (Object o : tagged) {
                    maxIndex = Math.max(maxIndex, ((IndexedEntry) o).index);
                }
                for (Object o : tagged) {
                    IndexedEntry message = (IndexedEntry) o;
                    LedgerEntry entry = message.entry;
                    if (message.index == maxIndex) {
                        // Entries without a balance are skipped.
                        if (entry.balance != null) {
                            String senderAddress = writer.sender;
                            // Groups entries by account and sender, each wrapped with the message
                            // time.
                            String conversationKey = CashLock.accountKey(senderAddress, entry.account);
                            ((List) targetKeys.computeIfAbsent(conversationKey, k -> new ArrayList<>()))
                                    .add(new TimedLedgerEntry(messageTime, entry));
                        }
                    }
                }
            }
            // A tagged entry matches only when bank, account, date, amount, balance, signature and
            // content all equal the target's; a target with neither signature nor content never matches.
            case 9 -> {
                var target = (LedgerEntry) primary;
                var result = (EditorHolder) secondary;
                for (Object o : tagged) {
                    LedgerEntry entry = ((IndexedEntry) o).entry;
                    if (target.signature != null || target.content != null) {
                        if (!Objects.equals(target.bank, entry.bank)) continue;
                        if (!Objects.equals(target.account, entry.account)) continue;
                        if (target.date != entry.date) continue;
                        if (target.amount != entry.amount) continue;
                        if (!Objects.equals(target.balance, entry.balance)) continue;
                        if (!Objects.equals(target.signature, entry.signature)) continue;
                        if (!Objects.equals(target.content, entry.content)) continue;
                        // The first matching writer is stored; a later match from a writer with a
                        // different id sets open. Writer ids 3 then 3 leave open false, while 3
                        // then 7 set it true.
                        ParsedSms existing = (ParsedSms) result.editor;
                        if (existing == null) result.editor = writer;
                        else if (existing.id != writer.id) result.open = true;
                    }
                }
            }
            // Same first-writer and open rule as kind 9, applied to balance readings compared on
            // bank, account, time and amount.
            default -> {
                var target = (AccountBalance) primary;
                var result = (EditorHolder) secondary;
                for (Object o : entries) {
                    AccountBalance message = (AccountBalance) o;
                    if (!Objects.equals(target.bank, message.bank)) continue;
                    if (!Objects.equals(target.account, message.account)) continue;
                    if (target.timestamp != message.timestamp) continue;
                    if (target.amount != message.amount) continue;
                    ParsedSms existing = (ParsedSms) result.editor;
                    if (existing == null) result.editor = writer;
                    else if (existing.id != writer.id) result.open = true;
                }
            }
        }
    }

    @Override
    public void onResult(EditorHolder result) {
        EventStore store = (EventStore) primary;
        MergeStats stats = (MergeStats) secondary;
        // A one-element array serves as the running flag, so each row's deletions are combined
        // into it with |=.
        boolean[] deleted = new boolean[] {false};
        try (Cursor cursor = store.db.query("commitment_deletions", new String[]{"id_digest", "payload"},
                null, null, null, null, "rowid ASC")) {
            while (cursor.moveToNext()) {
                String digest = cursor.getString(0);
                String aad = "commitment_deletion\n" + digest;
                String id = store.cipher.decrypt(cursor.getString(1), aad);
                // The digest recomputed from the decrypted id must equal the stored one, so a
                // payload moved to another row fails here.
                if (id.isEmpty() || !digest.equals(store.digest("commitment_deletion\n" + id))) {
                    throw new IllegalArgumentException("invalid staged commitment deletion");
                }
                EditorRegistry.validateKey(id);
                String[] args = new String[1];
                DataSource session = result.getEditor();
                SQLiteDatabase db = session.db;
                args[0] = session.keyFor(id);
                boolean deletedDefinitions;
                // delete returns the number of rows removed; zero means no definition had that
                // lookup key, so no purge or dirty mark happens for it.
                if (db.delete("definitions", "lookup=?", args) == 0) {
                    deletedDefinitions = false;
                } else {
                    session.purge(id);
                    session.notifyChanged();
                    deletedDefinitions = true;
                }
                deleted[0] |= deletedDefinitions;
                EditorRegistry.validateKey(id);
                boolean deletedDeletion = result.getEditor().purge(id);
                deleted[0] |= deletedDeletion;
            }
        }
        // changed is only ever set to true here, never cleared, so a true value set earlier stays.
        if (deleted[0]) stats.changed = true;
    }

    @Override
    public Object resolve(DataSource session) {
        switch (kind) {
            // Returns null when the commitment is missing. Otherwise, for a recurring record,
            // picks the latest unsent, non-excluded occurrence in a look-back window (skipped on
            // first configuration), or else the earliest in the forward window, and derives next
            // from it.
            case 5 -> {
                String identity = (String) primary;
                NextRequest request = (NextRequest) secondary;
                boolean editorBoundary = true;
                Lookup loaded = session.lookup(identity, editorBoundary);
                if (loaded == null) {
                    return null;
                }
                var record = (CalendarConverter) loaded.value;
                boolean active = record.active;
                long start = record.start;
                int period = record.period;
                ResultCallback schedule = record.schedule;
                boolean initialBoundary = record.active;
                StopSignal lock = request.lock;
                CalendarType calendar = request.account;
                long reference = request.reference;
                HashSet alreadySent = request.sent;
                boolean firstConfiguration = request.first;
                Long previous = request.previous;
                // Cancellation is checked before scanning and on every loop step, so a cancelled
                // lock throws instead of returning a partial outcome.
                lock.throwIfCancelled();
                String id = record.id;
                Long candidate = null;
                // Look back over one cycle span first, then ahead up to two years.
                search: {
                    if (initialBoundary) {
                        if (!firstConfiguration) {
                            ArrayList<Long> firstWindow = new ArrayList<>();
                            // Ends one millisecond before the aligned reference, so the aligned
                            // reference itself falls only in the forward window.
                            long firstUpperExclusive = CalendarConverter.align(reference, record) - 1L;
                            long cycleDays = period == 2
                                    ? 14336L
                                    : period == 3
                                    ? 63488L
                                    : period == 4
                                    ? 749568L
                                    : 2048L;
                            // Converts the cycle's day count to milliseconds: 2048 days gives
                            // 176,947,200,000 ms.
                            long initialSpan = cycleDays * 86_400_000L;
                            // The lower bound is the later of the aligned start time and the
                            // aligned (upper minus span), with the subtraction clamped to 0 so
                            // early references do not go negative.
                            long firstLowerInclusive = Math.max(CalendarConverter.align(start, record),
                                    CalendarConverter.align(firstUpperExclusive > initialSpan
                                            ? firstUpperExclusive - initialSpan
                                            : 0L, record));
                            // Kind 4 collects each timestamp and checks the lock on every
                            // callback.
                            TaskHandler firstVisitor = new TaskHandler(lock, firstWindow, 4);
                            // A schedule, when present, supplies the occurrences instead of
                            // computing them from the record and calendar.
                            if (schedule == null) {
                                CalendarConverter.scan(record, calendar, firstLowerInclusive,
                                        firstUpperExclusive, firstVisitor, 2048);
                            } else {
                                schedule.scan(record.period,
                                        firstLowerInclusive, firstUpperExclusive, firstVisitor, 2048);
                            }
                            // Walks from the end of the collected list, so the last eligible time
                            // collected wins.
                            for (int index = firstWindow.size() - 1; index >= 0; index--) {
                                lock.throwIfCancelled();
                                long allowedTime = firstWindow.get(index);
                                // Skips occurrences already sent, keyed by time and id, and
                                // those the record excludes.
                                if (!alreadySent.contains(Util.occurrenceKey(allowedTime, id))
                                        && !record.isExcluded(allowedTime)) {
                                    candidate = allowedTime;
                                    break search;
                                }
                            }
                        }
                        // The forward window starts at the aligned reference, and the first
                        // eligible time in collection order is chosen.
                        long secondLowerInclusive = CalendarConverter.align(reference, record);
                        long secondUpperExclusive = CalendarConverter.align(reference, record) + 63072000000L;
                        ArrayList<Long> secondWindow = new ArrayList<>();
                        EntryCollector secondVisitor = new EntryCollector(secondWindow);
                        if (schedule == null) {
                            CalendarConverter.scan(record, calendar, secondLowerInclusive, secondUpperExclusive,
                                    secondVisitor, -1);
                        } else {
                            schedule.scan(record.period, secondLowerInclusive,
                                    secondUpperExclusive, secondVisitor, -1);
                        }
                        for (Long allowedTime : secondWindow) {
                            lock.throwIfCancelled();
                            if (!alreadySent.contains(Util.occurrenceKey(allowedTime, id))
                                    && !record.isExcluded(allowedTime)) {
                                candidate = allowedTime;
                                break search;
                            }
                        }
                    }
                }
                // Moves the candidate earlier by the lead time (a negative lead counts as 0) but
                // never before reference: reference 1000, candidate 5000, lead 1500 gives 3500,
                // while lead 4500 gives 1000.
                Long next = candidate == null
                        ? null
                        : Math.max(reference, candidate - Math.max(0L, record.leadTime));
                // With no candidate, a recurring record may still get a next value if a later
                // cycle holds it.
                if (next == null && initialBoundary) {
                    long initialLowerInclusive = CalendarConverter.align(reference, record);
                    long initialUpperExclusive = initialLowerInclusive + 63072000000L;
                    boolean heldByPreviousCycle;
                    // For cycle 0, only an inactive record whose start time is at or beyond the
                    // end of the first window counts as held.
                    if (period == 0) {
                        heldByPreviousCycle = !active && start >= initialUpperExclusive;
                    } else if (record.end == null || record.end >= initialUpperExclusive) {
                        long previousUpperExclusive = initialLowerInclusive + 126144000000L;
                        ArrayList<Long> previousWindow = new ArrayList<>();
                        EntryCollector previousVisitor = new EntryCollector(previousWindow);
                        if (schedule == null) {
                            CalendarConverter.scan(record, calendar, initialUpperExclusive,
                                    previousUpperExclusive, previousVisitor, -1);
                        } else {
                            schedule.scan(
                                    record.period, initialUpperExclusive, previousUpperExclusive, previousVisitor, -1);
                        }
                        heldByPreviousCycle = !previousWindow.isEmpty();
                    } else {
                        heldByPreviousCycle = false;
                    }
                    // When held, next is reference plus 31536000000 ms; otherwise it stays null.
                    if (heldByPreviousCycle) next = reference + 31536000000L;
                }
                // Expired when the record is not recurring, or when a previous time is given that
                // is no longer an occurrence or is now excluded.
                boolean expired = !initialBoundary
                        || previous != null && (!record.hasOccurrence(previous) || record.isExcluded(previous));
                // The outcome carries a copy made with null for its last two arguments, not the
                // loaded record itself.
                CalendarConverter sanitized = record.copy(active, null, null);
                lock.throwIfCancelled();
                return new CommitmentFilter(sanitized, candidate, next, !initialBoundary, expired, null);
            }
            // True only when the definition exists and its version equals the expected one.
            case 6 -> {
                var expected = (SettlementList) primary;
                Long defId = (Long) secondary;
                Definition d = session.findDefinition(expected.query, defId);
                return d != null && d.version == expected.version;
            }
            // The condition is applied to the session before delegating, and the delegate's result
            // is returned unchanged.
            default -> {
                var condition = (SettlementList) primary;
                Resolver then = (Resolver) secondary;
                condition.verifyConsistency(session);
                return then.resolve(session);
            }
        }
    }

    @Override
    public Object readValue(EntryStore state) {
        switch (kind) {
            // Merges the values already stored under the key in slot 4 (an empty list when absent)
            // with the new ones and returns the write's result.
            case 13 -> {
                String messageKey = (String) primary;
                ArrayList values = (ArrayList) secondary;
                TaggedEntry existing = state.find(messageKey, 4);
                return state.put(4, messageKey, null,
                        Util.merge(existing == null ? Collections.emptyList() : existing.tags, values));
            }
            default -> {
                // Writes primary and secondary into slot 1 and falls through to return true.
                int messageSlot = 1;
                state.put(messageSlot, (String) primary, (String) secondary, null);
            }
        }
        return true;
    }

    @Override
    public void accept(LedgerEntry entry) {
        BalanceSnapshot range = (BalanceSnapshot) primary;
        ArrayList<LedgerEntry> messages = (ArrayList<LedgerEntry>) secondary;
        if (range.key().equals(CashLock.entryKey(entry))
                && entry.date >= range.fromDate && entry.date <= range.toDate) {
            messages.add(entry);
        }
    }

    @Override
    public void onTimestamp(long timestamp) {
        switch (kind) {
            // Throws before adding once the lock is cancelled, which aborts the scan that feeds
            // it.
            case 4 -> {
                StopSignal stop = (StopSignal) primary;
                ArrayList<Long> out = (ArrayList<Long>) secondary;
                stop.throwIfCancelled();
                out.add(timestamp);
            }
            // Keeps the 50 latest candidates: while the buffer is not full every timestamp is
            // added; after that the earliest one (the first on ties) is replaced only by a
            // strictly later timestamp, so a full buffer with minimum 10 ignores a new 10.
            default -> {
                var top = (TopBuffer) primary;
                var commitment = (CalendarConverter) secondary;
                TimedSnapshot candidate = new TimedSnapshot(commitment, timestamp, false);
                ArrayList<TimedSnapshot> preview = top.entries;
                if (preview.size() < 50) {
                    preview.add(candidate);
                    return;
                }
                // Linear search for the earliest entry, repeated on every timestamp once the
                // buffer is full.
                int removable = 0;
                for (int k = 1; k < preview.size(); k++) {
                    if (preview.get(k).timestamp < preview.get(removable).timestamp) removable = k;
                }
                if (candidate.timestamp > preview.get(removable).timestamp) {
                    preview.set(removable, candidate);
                }
            }
        }
    }
}
