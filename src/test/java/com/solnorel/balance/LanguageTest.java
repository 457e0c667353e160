/*
 * The language setting as the app applies it: with فارسی chosen, the dashboard started as the app
 * starts it shows its labels from res/values-fa.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.SmsInboxProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void persianChosenShowsTheDashboardInPersian() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        app.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        app.getSharedPreferences("balance_language", 0).edit().putString("language", "fa").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = "";
        for (int i = 0; i < 100 && !texts.contains("موجودی کل"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            StringBuilder shown = new StringBuilder();
            collect(activity.getWindow().getDecorView(), shown);
            texts = shown.toString();
        }
        // total_balance_label and footer_display, as values-fa/strings.xml has them.
        assertTrue(texts, texts.contains("موجودی کل"));
        assertTrue(texts, texts.contains("نمایش"));
        assertFalse(texts, texts.contains("Total balance"));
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
