/*
 * Serves one of two roles, depending on what the constructor receives. As a RecordWriter it
 * streams each parsed message, with its transactions and balances, as one JSON object and posts
 * throttled progress to the UI. As a JsonSink it forwards legacy pages to another sink while
 * enforcing page and item limits. The Object fields are cast per role, so each instance must be
 * built with the types its role expects.
 */
package app.core;

import android.os.SystemClock;
import android.util.JsonWriter;

import com.solnorel.balance.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

public final class JsonHistoryWriter implements RecordWriter, JsonSink {

    public JsonHistoryWriter(Object context, long[] counters, long limit, Object writer) {
        this.context = context;
        this.counters = counters;
        this.limit = limit;
        this.writer = writer;
    }

    public final Object context;
    public final long[] counters;
    public final long limit;
    public final Object writer;

    @Override
    public void writeEntries(ParsedSms row, ArrayList entries, ArrayList balances) throws IOException {
        LoadResult t = (LoadResult) context;
        JsonWriter js = (JsonWriter) writer;
        // counters[0] counts written rows across calls; lastPost, held by the accumulator, stores
        // the time of the last progress post.
        long n = ++counters[0];
        long[] lastPost = (long[]) t.secondary;
        if (limit > 0) {
            long now = SystemClock.uptimeMillis();
            // Progress is posted when n reaches the limit or when 150 ms have passed since the
            // previous post; with a limit of 0 or less, nothing is posted.
            if (n >= limit || now - lastPost[0] >= 150L) {
                lastPost[0] = now;
                ((MainActivity) t.primary).runOnUiThread(
                        new ProgressUpdater(t, limit, n));
            }
        }
        js.beginObject();
        js.name("sender").value(row.sender);
        js.name("body").value(row.body);
        js.name("arrival").value(row.arrival);
        js.name("rule").value(row.rule);
        js.name("transactions").beginArray();
        int m = entries.size();
        for (int i = 0; i < m; i++) {
            IndexedEntry r = (IndexedEntry) entries.get(i);
            LedgerEntry c = r.entry;
            String bank = c.bank, account = c.account,
                    signature = c.signature, content = c.content;
            Long balance = c.balance;
            js.beginObject().name("parser").value(r.index)
                    .name("bank").value(bank)
                    .name("date").value(c.date)
                    .name("amount").value(c.amount);
            // Optional fields are left out when null rather than written as JSON null.
            if (account != null) js.name("account").value(account);
            if (balance != null) js.name("bal").value(balance);
            if (signature != null) js.name("sig").value(signature);
            if (content != null) js.name("content").value(content);
            js.endObject();
        }
        js.endArray();
        js.name("balances").beginArray();
        int b = balances.size();
        for (int i = 0; i < b; i++) {
            SectionRange bal = (SectionRange) balances.get(i);
            String account = bal.account;
            js.beginObject().name("parser").value(bal.type)
                    .name("bank").value(bal.bank)
                    .name("date").value(bal.date)
                    .name("balance").value(bal.balance);
            if (account != null) js.name("account").value(account);
            js.endObject();
        }
        js.endArray();
        js.endObject();
    }

    @Override
    public void accept(LedgerEntry entry) {
        try {
            int[] pages = (int[]) context;
            JsonSink report = (JsonSink) writer;
            // Going past 1000 pages or past the limit aborts the page. Because of
            // short-circuiting, counters[0] is not advanced once the page count has already
            // failed.
            if (++pages[0] > 1000 || ++counters[0] > limit) throw new Exception("invalid legacy page count");
            report.accept(entry);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The type parameter is erased, so the cast does nothing at run time. Any throwable, checked
     * ones included, therefore leaves accept unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
