/*
 * The custom date range of the history screen: applying a picker's range (HistoryClickListener's
 * apply button) keeps the entries of those days only, and clearing both ends shows all again; the
 * picker heads a Gregorian week in Persian from Monday.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.DateRangeCalendar;
import app.core.HistoryClickListener;
import app.core.JalaliDate;
import app.core.LedgerEntry;
import app.core.ProgressReporter;
import app.core.SmsInboxProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric so HistoryActivity, its dialogs and the main looper work on a plain JVM;
 * there is no shared setup method, so each test installs the key store and inbox stubs itself
 * before building the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDateRangeTest {
    /**
     * Polls until both loading and pageLoading are false, sleeping 10 ms and draining the main
     * looper each round so posted results reach the activity; after 500 rounds (about five
     * seconds) it returns silently, so a load that never ends shows up as a failed assertion in
     * the caller.
     */
    static void waitForLoad(HistoryActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && (activity.loading || activity.pageLoading); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Turns an entry's epoch millis into a day: dateParts gives year, month and day, and
     * JalaliDate.ofDate builds the date in whichever calendar the activity uses, so the tests
     * compare days by key() the same way the screen is set up.
     */
    static JalaliDate dayOf(HistoryActivity activity, long millis) {
        int[] parts = HistoryActivity.dateParts(millis);
        return JalaliDate.ofDate(parts[0], parts[1], parts[2], activity.useJalali);
    }

    /**
     * Builds a picker holding from..to and hands it to a HistoryClickListener whose onClick(null)
     * applies it with no view tapped; the dialog passed is a fresh, unshown one. Null ends are
     * passed straight through, which the clearing step relies on, and the wait lets the reload
     * finish before shown is read.
     */
    static void apply(HistoryActivity activity, JalaliDate from, JalaliDate to) throws InterruptedException {
        DateRangeCalendar picker = new DateRangeCalendar(activity, activity.useJalali, from, to, null, null);
        new HistoryClickListener(5, new AlertDialog.Builder(activity).create(), activity, picker).onClick(null);
        waitForLoad(activity);
    }

    @Test
    public void aRangeKeepsItsDaysOnly() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
        waitForLoad(activity);
        // The unfiltered count and the first listed entry's day are the baseline; sameDay counts
        // the entries sharing that day, which is exactly what a one-day range must keep.
        int all = activity.shown.size();
        JalaliDate day = dayOf(activity, activity.shown.get(0).date);
        int sameDay = 0;
        for (LedgerEntry entry : activity.shown) if (dayOf(activity, entry.date).key() == day.key()) sameDay++;

        // A range starting and ending on that same day must keep just sameDay entries; sameDay <
        // all proves the sample inbox spans more than one day, so the filter really removed
        // something.
        apply(activity, day, day);
        assertEquals(sameDay, activity.shown.size());
        assertTrue(sameDay < all);
        for (LedgerEntry entry : activity.shown) assertEquals(day.key(), dayOf(activity, entry.date).key());

        // Nulling both ends resets dateFilter to ProgressReporter.EMPTY and brings back the
        // original count.
        apply(activity, null, null);
        assertEquals(ProgressReporter.EMPTY, activity.dateFilter);
        assertEquals(all, activity.shown.size());
    }

    // With Persian chosen and the Gregorian calendar, the Custom range chip's picker heads its
    // Monday-first weeks with Persian day letters: Monday (د) to Sunday (ی).
    @Test
    public void aPersianGregorianPickerHeadsTheWeekFromMonday() throws Exception {
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        // Both preferences are committed synchronously before the activity is built, so they are
        // already in place when it is created and builds its screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("balance_language", 0).edit().putString("language", "fa").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("balance_region", 0).edit().putString("region", "int").commit();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
        waitForLoad(activity);
        // Clicks the Custom range chip found by its label, then gathers every TextView in the
        // newest dialog's window; joining their texts with single spaces lets one contains() check
        // that the seven heads stand side by side in order.
        HistoryActivityTest.labelled(activity.root, activity.getString(R.string.history_filter_custom_range_title)).performClick();
        ArrayList<View> texts = new ArrayList<>();
        HistoryActivityTest.collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TextView.class, texts);
        StringBuilder shown = new StringBuilder();
        for (View text : texts) shown.append(((TextView) text).getText()).append(' ');
        assertTrue(shown.toString(), shown.toString().contains("د س چ پ ج ش ی "));
    }
}
