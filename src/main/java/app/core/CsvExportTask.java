/*
 * Writes a CSV export into a staging file on a background thread, then commits it and copies it to
 * the chosen destination Uri. A metadata token is taken before writing and compared afterwards,
 * and so is a cash token when includeCash is set, so an export that overlapped a change is
 * rejected. Any failure sets failed[0] to 1 and is logged. The staging file is closed in every
 * case, and an ActionRunnable is always posted to the UI thread with the result.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.solnorel.balance.HistoryActivity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class CsvExportTask implements Runnable {
    public final HistoryActivity activity;
    public final Context context;
    public final String filterKey;
    public final boolean includeCash;
    public final LinkedHashSet columns;
    public final LinkedHashSet selectedIds;
    public final ProgressReporter rowSource;
    public final boolean includeMetadata;
    public final ArrayList balances;
    public final ProgressReporter staging;
    public final ContentResolver resolver;
    public final Uri destination;
    public final int position;

    public CsvExportTask(HistoryActivity activity, Context context, String filterKey, boolean includeCash, LinkedHashSet columns, LinkedHashSet selectedIds, ProgressReporter rowSource, boolean includeMetadata, ArrayList balances, ProgressReporter staging, ContentResolver resolver, Uri destination, int position) {
        this.activity = activity;
        this.context = context;
        this.filterKey = filterKey;
        this.includeCash = includeCash;
        this.columns = columns;
        this.selectedIds = selectedIds;
        this.rowSource = rowSource;
        this.includeMetadata = includeMetadata;
        this.balances = balances;
        this.staging = staging;
        this.resolver = resolver;
        this.destination = destination;
        this.position = position;
    }

    @Override
    public final void run() {
        ProgressReporter progress = this.staging;
        int[] failed = {0};
        CsvStagingWriter staging = null;
        try {
            CsvStagingWriter complete = CsvStagingWriter.create(context);
            // staging is assigned only after create returns, so the finally block closes only a
            // staging writer that was actually created.
            staging = complete;
            ArrayList selectedAccounts = HistoryActivity.parseAccounts(filterKey);
            // Abort if the metadata or the cash change while the CSV is being written.
            String token = UiFactory.metadataToken(context);
            String cashToken = includeCash ? AccountKeys.cashToken(context) : null;
            // MetadataLookup is closed when this block exits, after the output writer inside it,
            // including on failure.
            try (MetadataLookup metadata = MetadataLookup.open(context)) {
                complete.checkWritable();
                try (OutputStreamWriter output = new OutputStreamWriter(complete.watcher, StandardCharsets.UTF_8)) {
                    CipherKeys decrypt = new CipherKeys(metadata);
                    UiFactory.writeCsv(context, new ExportTask(activity, context, columns, selectedIds, rowSource, includeMetadata, balances, selectedAccounts, decrypt, includeCash), output, decrypt, progress, new RecordStore(2));
                    String afterToken = UiFactory.metadataToken(context);
                    // The comparison is null-safe: two null tokens count as unchanged, while null
                    // on only one side counts as a change.
                    if (!(token == null ? afterToken == null : token.equals(afterToken))) {
                        throw new IOException("metadata changed during CSV export");
                    }
                    if (includeCash) {
                        String afterCash = AccountKeys.cashToken(context);
                        if (cashToken == null ? afterCash != null : !cashToken.equals(afterCash))
                            throw new IOException("cash changed during CSV export");
                    }
                }
            }
            // The commit goes ahead only if the staging reports neither a finished nor a closed
            // state after writing.
            if (complete.finished || complete.closed) {
                throw new IOException("CSV staging is not writable");
            }
            // Commit steps run in order: flush, write the END trailer, close the file stream, then
            // mark it finished, which copyTo needs. A throw at any of these steps skips
            // writeExport and sets failed[0].
            complete.flushBuffer();
            complete.writeFrame("END");
            complete.output.close();
            complete.finished = true;
            HistoryActivity.writeExport(resolver, destination, complete);
        } catch (Throwable error) {
            // failed is a one-element array passed to ActionRunnable below. It holds 1 after any
            // throwable and 0 otherwise.
            failed[0] = 1;
            Log.w("BalanceHistory", "csv export failed", error);
        } finally {
            // A cleanup failure is only logged and leaves failed[0] unchanged.
            if (staging != null) try { staging.close(); } catch (IOException closeError) { Log.w("BalanceHistory", "staged export cleanup failed", closeError); }
        }
        activity.runOnUiThread(new ActionRunnable(activity, position, context, failed, 4));
    }
}
