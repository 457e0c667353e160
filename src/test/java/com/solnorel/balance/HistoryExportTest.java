/*
 * The history screen's CSV export: a search typed into the field narrows the list, and the CSV chip's
 * chosen document receives the stored transactions the list shows, one row each.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import app.core.AndroidKeyStoreStandIn;
import app.core.SmsInboxProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryExportTest {
    static void settle(HistoryActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && (activity.loading || activity.pageLoading || activity.exporting || i < 40); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // The CSV chip, and a document chosen for it: what the export wrote there.
    static String export(HistoryActivity activity) throws Exception {
        ViewGroup chips = (ViewGroup) activity.root.getChildAt(2);
        chips.getChildAt(5).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File document = new File(activity.getCacheDir(), "history.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        settle(activity);
        return new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theCsvHoldsTheSearchedRows() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        // The screen stores the inbox's transactions (DeferredAction), which the list and the export read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle(activity);
        activity.searchInput.setText("6104337712");
        settle(activity);
        assertEquals(1, activity.shown.size());

        String[] lines = export(activity).split("\r\n");
        // The header and the one row listed.
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].endsWith(",Mellat,6104337712,-460000,3140000,transaction,"));
        assertEquals(activity.shown.get(0).amount, -460000L);
        // The progress bar followed the rows written, and the dialog closed with the export.
        assertEquals(1, activity.progressBar.getMax());
        assertEquals(1, activity.progressBar.getProgress());
        assertTrue(!activity.progressDialog.isShowing());
    }
}
