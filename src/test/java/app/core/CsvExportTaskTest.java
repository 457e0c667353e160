/*
 * Runs the CSV export on a HistoryActivity whose history holds one stored cash entry with a note,
 * then reads the written document back. The checks cover the header, the one cash row with an
 * empty account and balance, the note quoted because it contains a comma, and CRLF line ends.
 * After the copy no file ending in .enc may remain in the cache directory.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.solnorel.balance.HistoryActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvExportTaskTest {
    @Test
    public void rowsAndTheirNotesReachTheDocument() throws Exception {
        AndroidKeyStoreStandIn.install();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // One cash entry with a note: the export takes the cash rows in.
        LedgerEntry lunch = new LedgerEntry("Cash", null, 1_700_000_000_000L, -50_000L, null, null, null);
        // The cash state is written straight to preferences with a start of 100,000, and the
        // entry's own date is used for both time fields.
        AccountKeys.save(ContextHelper.prefs(activity), new TimeBudget(100_000L, lunch.date, lunch.date, java.util.Arrays.asList(lunch)));
        ContextHelper.applyTagged(activity, 1, CashLock.entryKey(lunch), "lunch, with tea", null, false);
        File document = new File(activity.getCacheDir(), "export.csv");
        // Calling run() directly does the whole export on the test thread, so the document is
        // complete by the next line.
        new CsvExportTask(activity, activity, null, true, new LinkedHashSet(), new LinkedHashSet(), ProgressReporter.EMPTY,
                false, new ArrayList(), new ProgressReporter(activity, 0, 0, new long[1]), activity.getContentResolver(),
                Uri.fromFile(document), 0).run();
        String csv = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("date,bank,account,amount,balance,type,note\r\n"));
        // The row ends with an empty balance, the type transaction and the note in double quotes,
        // because the note contains a comma.
        assertTrue(csv, csv.endsWith(",Cash,,-50000,,transaction,\"lunch, with tea\"\r\n"));
        // Splitting on CRLF gives the header plus exactly one data row.
        assertEquals(2, csv.split("\r\n").length);
        // The staging file is gone once the copy is done.
        for (File file : activity.getCacheDir().listFiles()) assertFalse(file.getName().endsWith(".enc"));
    }
}
