/*
 * Runs an export from the history screen by opening an ArchiveWriter and handing the stored
 * selection, reporter, lists and CipherKeys to up to three callbacks. History loading is skipped
 * when the only selected type is Cash, and the ForwardingSaveCallback step runs only when
 * sortByDate is set. The writer scan with a HistoryEntryFilter always runs last. The writer is
 * owned by export and closed when its try block ends.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.HistoryActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class ExportTask {
    public final HistoryActivity activity;
    public final LinkedHashSet selected;
    public final LinkedHashSet others;
    public final ProgressReporter store;
    public final boolean includeAll;
    public final ArrayList records;
    public final ArrayList entries;
    public final CipherKeys sink;
    public final boolean sortByDate;
    public final Context context;

    public ExportTask(
            final HistoryActivity activity,
            final Context appContext,
            final LinkedHashSet selectedTypes,
            final LinkedHashSet selectedBooks,
            final ProgressReporter reporter,
            final boolean filterByDate,
            final ArrayList items,
            final ArrayList bookList,
            final CipherKeys output,
            final boolean sortByName
    ) {
        this.activity = activity;
        this.context = appContext;
        this.selected = selectedTypes;
        this.others = selectedBooks;
        this.store = reporter;
        this.includeAll = filterByDate;
        this.records = items;
        this.entries = bookList;
        this.sink = output;
        this.sortByDate = sortByName;
    }

    /**
     * onSuccess goes to both the loading and the saving callbacks, while onMissingPassword reaches
     * only the scan filter. Checked exceptions from these calls, and from opening or closing the
     * writer, propagate to the caller.
     */
    public final void export(final HistoryRowInserter onSuccess, final HistoryRowInserter onMissingPassword) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        final Context appContext = context;
        // Try-with-resources closes the writer even if a step throws; of the callbacks, only the
        // history callback receives the writer itself.
        try (ResidualStore writer = ResidualStore.open(appContext)) {
            // A cash-only selection skips loading the stored history
            if (!(selected.size() == 1 && selected.contains("Cash"))) {
                // The test needs both size one and Cash membership: {Cash} skips this call, while
                // {Cash, Card} or an empty set still load history.
                DeviceIds.visitEntries(appContext, 256, new HistoryLoadCallback(
                        activity,
                        this.selected,
                        this.others,
                        writer,
                        appContext,
                        store,
                        includeAll,
                        records,
                        entries,
                        sink,
                        onSuccess
                ));
            }

            if (sortByDate) {
                AccountKeys.syncAccounts(appContext, new ForwardingSaveCallback(
                        activity,
                        appContext,
                        selected,
                        others,
                        store,
                        includeAll,
                        records,
                        entries,
                        sink,
                        onSuccess
                ));
            }

            // The scan runs unconditionally after the optional steps, with the same 256 passed to
            // loadHistory and a null third argument.
            writer.scan(new HistoryEntryFilter(
                    activity,
                    records,
                    appContext,
                    store,
                    includeAll,
                    entries,
                    sink,
                    onMissingPassword
            ), 256, null);
        }
    }
}
