package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AmountFormatter;
import app.core.SmsInboxProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanDiagnosticsActivityTest {
    /**
     * Walks the tree depth-first in child order and collects visible and hidden TextViews alike,
     * so the list's order matches the layout's order, which the index-based asserts rely on.
     */
    static void texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), and returns the last snapshot even if
     * waitFor never shows up, so a timeout surfaces as failed asserts rather than an exception.
     */
    static ArrayList<String> shown(ScanDiagnosticsActivity activity, String waitFor) throws InterruptedException {
        ArrayList<String> out = new ArrayList<>();
        // The scan runs on its own thread and posts the report to the main looper.
        for (int i = 0; i < 250 && !out.contains(waitFor); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt from scratch each round so texts from earlier passes neither
            // repeat nor linger.
            out.clear();
            texts(activity.contentLayout, out);
        }
        return out;
    }

    @Test
    public void reportCountsEachBankSendersMessages() throws Exception {
        File inbox = File.createTempFile("inbox", ".txt");
        Files.write(inbox.toPath(), ("+983000505\n1714711200000\nبانک ملت\nحساب 4512563478\nواریز 2,000,000\nمانده 39,670,000\n\n"
                + "+983000505\n1714805520000\nبانک ملت\nحساب 4512563478\nبرداشت 1,250,000\nمانده 38,420,000\n\n"
                + "+98200052\n1714887900000\nبانک صادرات ایران\nحساب: 0215478963001\nواریز: 5,000,000+\nمانده: 12,300,000\n\n"
                + "+989121234567\n1715236200000\nسلام\n").getBytes(StandardCharsets.UTF_8));
        // Registered before the activity is built, so the scan it starts queries this inbox.
        SmsInboxProvider.install(inbox.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant the screen takes the no-access path that the second test checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        ScanDiagnosticsActivity activity = Robolectric.buildActivity(ScanDiagnosticsActivity.class).setup().get();
        ArrayList<String> texts = shown(activity, activity.getString(R.string.scan_diag_recognized_banks));
        // Names come through AmountFormatter so the test matches whatever label the resources give
        // each bank.
        String mellat = AmountFormatter.bankDisplayName(activity, "Mellat");
        String saderat = AmountFormatter.bankDisplayName(activity, "Saderat");
        // Each bank row is its name followed by its count, the busiest bank first.
        assertEquals("2", texts.get(texts.indexOf(mellat) + 1));
        // The index plus one holds only while each count view directly follows its name view in
        // tree order.
        assertEquals("1", texts.get(texts.indexOf(saderat) + 1));
        assertTrue(texts.indexOf(mellat) < texts.indexOf(saderat));
        // The unknown sender is listed among the skipped senders.
        assertTrue(texts.contains("+989121234567"));
    }

    @Test
    public void withoutSmsAccessTheScreenOffersTheSettings() throws Exception {
        // No inbox is installed and READ_SMS is not granted here, so the screen cannot scan.
        ScanDiagnosticsActivity activity = Robolectric.buildActivity(ScanDiagnosticsActivity.class).setup().get();
        ArrayList<String> texts = new ArrayList<>();
        texts(activity.contentLayout, texts);
        assertTrue(texts.contains(activity.getString(R.string.permission_open_settings)));
    }
}
