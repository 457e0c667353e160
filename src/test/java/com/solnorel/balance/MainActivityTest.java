package com.solnorel.balance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.LockManager;
import app.core.SmsInboxProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The main screen started on the sample inbox, past onboarding and with READ_SMS granted, lists
// one row per account that the bank messages name; with a PIN set it opens on the lock first.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        app.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        LockManager.foreground = false;
        LockManager.lastTickElapsed = 0L;
    }

    @Test
    public void startsAndShowsTheAccountsOfTheInbox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = waitFor(activity, "6104337712");
        for (String account : new String[] {"4512563478", "6104337712", "0215478963001", "47001234567890"}) {
            assertTrue(account + " in:\n" + texts, texts.contains(account));
        }
    }

    @Test
    public void withAPinSetItOpensOnTheLockAndTheRightPinOpensTheDashboard() throws Exception {
        LockManager.setUp(Robolectric.buildActivity(Activity.class).get(), "1234", true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.lockView.isLockShowing());
        activity.lockView.input.append("1234");
        activity.lockView.submit();
        for (int i = 0; i < 500 && activity.lockView.isLockShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.lockView.isLockShowing());
        String texts = waitFor(activity, "6104337712");
        assertTrue(texts, texts.contains("6104337712"));
    }

    private static String waitFor(Activity activity, String text) throws Exception {
        String texts = "";
        for (int i = 0; i < 100 && !texts.contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            StringBuilder shown = new StringBuilder();
            collect(activity.getWindow().getDecorView(), shown);
            texts = shown.toString();
        }
        return texts;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
