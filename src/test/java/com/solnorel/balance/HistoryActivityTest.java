/*
 * The history screen over the inbox stand-in, as the app starts it: the load's months, days and totals
 * line, a long day's page buttons, and a failed load's message; a note and a tag added, changed and
 * cleared from a row, shown on it and found by the search and the tag filter; a residual span's
 * note; a row's details with the message the scan kept; a cash entry listed, its notes, its
 * removal; a dashboard row's filters; the account texts in Persian; the lock.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.LedgerEntry;
import app.core.SmsInboxProvider;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Rebuilt by start(); every test reads and clicks this instance.
     */
    HistoryActivity activity;

    @Before
    public void setUp() throws Exception {
        // The permission is granted before the first start, so the first load can read the inbox
        // file installed just before it.
        AndroidKeyStoreStandIn.install();
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS);
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
    }

    /**
     * Builds the activity from the intent, so extras such as bank_filter apply. Returns only after
     * the load is done.
     */
    void start(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        waitForLoad();
    }

    /**
     * Both the full load and a page load have to be finished.
     */
    void waitForLoad() throws InterruptedException {
        idleUntil(() -> !activity.loading && !activity.pageLoading);
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round. It ends with one more
     * idle so work posted on the last round also runs. Unlike an assert, it returns quietly if the
     * condition never holds.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, the root included, collecting every view of the given type.
     */
    static void collect(View view, Class<?> type, ArrayList<View> into) {
        if (type.isInstance(view)) into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
    }

    /**
     * First TextView whose text starts with the given text. It throws when there is none, so a
     * bare call also asserts that the text is shown.
     */
    static TextView labelled(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View view : views) if (((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        throw new AssertionError("no view reads " + text);
    }

    @Test
    public void listsTheLoadedMonthsDaysAndTotalsNewestFirst() {
        // The sample inbox yields 11 rows, and the totals count matches them.
        assertEquals(11, activity.shown.size());
        assertEquals(11L, activity.historyTotals.count);
        // Dates never increase down the list, so equal times may sit side by side.
        for (int i = 1; i < activity.shown.size(); i++) assertTrue(activity.shown.get(i - 1).date >= activity.shown.get(i).date);
        // The totals line, then the month with its seven days open.
        assertTrue(((TextView) activity.content.getChildAt(0)).getText().toString().startsWith("Deposit 1,350,000"));
        labelled(activity.content, "Ordibehesht 1403").performClick();
        // Clicking the open month header folds it, leaving no rows shown. A second click opens it
        // again.
        assertTrue(activity.shown.isEmpty());
        labelled(activity.content, "Ordibehesht 1403").performClick();
        labelled(activity.content, "Ordibehesht 20 1403").performClick();
        // After the day header's click, 10 of the 11 rows are shown.
        assertEquals(10, activity.shown.size());
    }

    @Test
    public void aNoteAndATagAddedFromARowShowOnItAndFilterTheList() throws Exception {
        // Kept to compare, by entry key, with the single row the search finds later.
        LedgerEntry entry = activity.shown.get(3);
        AlertDialog editor = openEditor("Parsian");
        ArrayList<View> inputs = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), EditText.class, inputs);
        ((EditText) inputs.get(0)).setText("rent share");
        ((EditText) inputs.get(1)).setText("home");
        labelled(editor.getWindow().getDecorView(), "Add").performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !editor.isShowing());
        waitForLoad();
        labelled(activity.content, "rent share");
        // labelled throws when missing, so these calls check that the note and the #-prefixed tag
        // appear on the row.
        labelled(activity.content, "#home");
        // Changed, then cleared: the row follows.
        AlertDialog changed = openEditor("Parsian");
        ArrayList<View> fields = new ArrayList<>();
        collect(changed.getWindow().getDecorView(), EditText.class, fields);
        // The editor opens with the saved note already filled in.
        assertEquals("rent share", ((EditText) fields.get(0)).getText().toString());
        ((EditText) fields.get(0)).setText("rent");
        changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !changed.isShowing());
        waitForLoad();
        assertEquals("rent", labelled(activity.content, "rent").getText().toString());
        AlertDialog cleared = openEditor("Parsian");
        // The neutral button and then Clear tags, saved, leave the row with neither note nor tag.
        cleared.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        labelled(cleared.getWindow().getDecorView(), "Clear tags").performClick();
        cleared.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !cleared.isShowing());
        waitForLoad();
        // Title, amount and time only.
        assertEquals(3, ((ViewGroup) labelled(activity.content, "Parsian").getParent()).getChildCount());
        // The Tags chip read while no row has a tag; the tag given next is offered by its next tap.
        labelled(activity.root, "Tags").performClick();
        // Opens the tag chooser while no row has a tag, waiting for tagChoices to be set before
        // dismissing it.
        idleUntil(() -> activity.tagChoices != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Tagged again, for the search and the tag filter.
        AlertDialog tagged = openEditor("Parsian");
        fields.clear();
        collect(tagged.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(1)).setText("home");
        labelled(tagged.getWindow().getDecorView(), "Add").performClick();
        tagged.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !tagged.isShowing());
        waitForLoad();

        // Set directly, then reloaded; the query matches the tag.
        activity.searchQuery = "home";
        activity.reloadHistory();
        waitForLoad();
        assertEquals(1, activity.shown.size());
        assertEquals(app.core.CashLock.entryKey(entry), app.core.CashLock.entryKey(activity.shown.get(0)));

        // The tag chip's filter: ticking the tag lets Apply narrow the list; "All tags" lifts it.
        activity.searchQuery = "";
        labelled(activity.root, "Tags").performClick();
        idleUntil(() -> hasCheckBox(ShadowAlertDialog.getLatestAlertDialog()));
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        // Apply stays off until a tag is ticked.
        assertFalse(tags.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        labelled(tags.getWindow().getDecorView(), "home").performClick();
        assertTrue(tags.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLoad();
        assertEquals(1, activity.shown.size());
        // The CSV holds the one row listed, its note with it.
        String[] lines = HistoryExportTest.export(activity).split("\r\n");
        assertEquals(2, lines.length);
        // The row ends with bank, account, amount -780000, balance 4220000 and kind, then the
        // field after the last comma.
        assertTrue(lines[1], lines[1].endsWith(",Parsian,47001234567890,-780000,4220000,transaction,"));
        labelled(activity.root, "Tags").performClick();
        idleUntil(() -> hasCheckBox(ShadowAlertDialog.getLatestAlertDialog()));
        // The neutral button lifts the tag filter, and all 11 rows return.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForLoad();
        assertEquals(11, activity.shown.size());
    }

    @Test
    public void aLongDaysPageButtonsReadItsOlderAndNewerRows() throws Exception {
        // 130 deposits on one day: a page holds 128.
        StringBuilder messages = new StringBuilder();
        // Message i is one minute after 1714711200000 with balance 1,000,000 + i × 1,000. The
        // newest, i = 129, is at 1714711200000 + 7,740,000.
        for (int i = 0; i < 130; i++) messages.append("+983000505\n").append(1714711200000L + i * 60000L).append("\n\u0628\u0627\u0646\u06a9 \u0645\u0644\u062a\n"
                + "\u062d\u0633\u0627\u0628 4512563478\n\u0648\u0627\u0631\u06cc\u0632 1,000\n\u0645\u0627\u0646\u062f\u0647 ").append(String.format("%,d", 1000000 + i * 1000)).append("\n\n");
        java.io.File inbox = java.io.File.createTempFile("inbox", ".txt");
        java.nio.file.Files.write(inbox.toPath(), messages.toString().getBytes("UTF-8"));
        SmsInboxProvider.install(inbox.getPath());
        // Stored data is wiped before restarting, so only the new file's 130 messages are loaded.
        BackupMenuTest.wipe(activity);
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        assertEquals(128, activity.shown.size());
        labelled(activity.content, "Older").performClick();
        waitForLoad();
        // Older shows the remaining 130 - 128 = 2 rows; the second is message 0, the oldest.
        assertEquals(2, activity.shown.size());
        assertEquals(1714711200000L, activity.shown.get(1).date);
        labelled(activity.content, "Newer").performClick();
        waitForLoad();
        assertEquals(128, activity.shown.size());
        // Newer returns to the first page, topped by message 129.
        assertEquals(1714711200000L + 129 * 60000L, activity.shown.get(0).date);
    }

    // A row's details, then its "Edit note": the note editor once its note and tags are read.
    AlertDialog openEditor(String rowLabel) throws InterruptedException {
        // Advances the main looper clock by one second before clicking the row.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ((View) labelled(activity.content, rowLabel).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The editor is ready only once the latest dialog's positive button reads Save, after its
        // note and tags have loaded.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "Save".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checkboxes appear in the tag and account choosers only after their choices load; the waits
     * poll on this.
     */
    static boolean hasCheckBox(AlertDialog dialog) {
        ArrayList<View> boxes = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), android.widget.CheckBox.class, boxes);
        return !boxes.isEmpty();
    }

    @Test
    public void aRowsDetailsShowTheMessageTheScanKept() throws Exception {
        // Called with an empty map and null before the details are opened.
        app.core.CashLock.computeBalances(activity, new java.util.LinkedHashMap(), null);
        ((View) labelled(activity.content, "Parsian").getParent()).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        // (?s) lets . also match line breaks. The wait ends once the text holds the sender number
        // or "unavailable", whichever comes first.
        idleUntil(() -> labelled(details.getWindow().getDecorView(), "Parsian").getText().toString().matches("(?s).*(\\+983000233|unavailable).*"));
        String text = labelled(details.getWindow().getDecorView(), "Parsian").getText().toString();
        // The sender and the body of the message, under the figure's facts.
        assertTrue(text, text.contains("+983000233") && text.contains("\u0645\u0627\u0646\u062f\u0647 4,220,000"));
    }

    @Test
    public void aResidualSpansNoteIsSavedFromItsRowAndShownOnIt() throws Exception {
        java.io.File inbox = java.io.File.createTempFile("inbox", ".txt");
        // Two messages for one account whose balances give a row labelled Difference.
        java.nio.file.Files.write(inbox.toPath(), ("+983000505\n1714711200000\n\u0628\u0627\u0646\u06a9 \u0645\u0644\u062a\n\u062d\u0633\u0627\u0628 4512563478\n"
                + "\u0648\u0627\u0631\u06cc\u0632 2,000,000\n\u0645\u0627\u0646\u062f\u0647 39,670,000\n\n"
                + "+983000505\n1714805520000\n\u0628\u0627\u0646\u06a9 \u0645\u0644\u062a\n\u062d\u0633\u0627\u0628 4512563478\n"
                + "\u0628\u0631\u062f\u0627\u0634\u062a 1,250,000\n\u0645\u0627\u0646\u062f\u0647 30,000,000\n").getBytes("UTF-8"));
        SmsInboxProvider.install(inbox.getPath());
        BackupMenuTest.wipe(activity);
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        ((View) labelled(activity.content, "Difference").getParent()).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "Save".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> inputs = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), EditText.class, inputs);
        ((EditText) inputs.get(0)).setText("cash withdrawn at the branch");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !editor.isShowing());
        waitForLoad();
        labelled(activity.content, "cash withdrawn at the branch");
    }

    @Test
    public void searchAndDirectionNarrowTheList() throws InterruptedException {
        activity.searchQuery = "4512563478";
        // applySearch and then reloadHistory, before waiting.
        activity.applySearch();
        activity.reloadHistory();
        waitForLoad();
        // The account's three messages.
        assertEquals(3, activity.shown.size());
        for (LedgerEntry entry : activity.shown) assertEquals("4512563478", entry.account);
        // Direction -1 leaves the single row at 1714805520000.
        activity.setDirectionFilter(-1);
        waitForLoad();
        assertEquals(1, activity.shown.size());
        assertEquals(1714805520000L, activity.shown.get(0).date);
    }

    @Test
    public void aCashEntryIsListedShowsItsNotesAndGoesWhenRemoved() throws Exception {
        // apply() writes these flags in memory at once, so the start below already sees them.
        app.core.ContextHelper.prefs(activity).edit().putBoolean("cash_enabled", true).putBoolean("expand_all_history", true).apply();
        app.core.AmountFormatter.saveRecord(activity, null, 1000L, 500L, null, new app.core.LoadResult("", java.util.List.of()));
        // With expand_all_history the older month of the cash entry opens too.
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        // The 11 inbox rows plus the one cash entry.
        assertEquals(12, activity.shown.size());
        // The dashboard's cash card opens the cash entries alone.
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("bank_filter", "Cash"));
        assertEquals(1, activity.shown.size());
        // The cash row is found by its text starting with "+".
        View row = (View) labelled(activity.content, "+").getParent();
        row.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Edit cash entry".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the cash editor without saving leaves the list unchanged.
        assertEquals(1, activity.shown.size());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        row.performClick();
        // The details dialog's neutral button leads to a removal confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !confirm.isShowing() && activity.shown.isEmpty());
        // Removal leaves no entries in AccountKeys, and no row is shown.
        assertTrue(app.core.AccountKeys.load(app.core.ContextHelper.prefs(activity)).entries.isEmpty());
        assertTrue(activity.shown.isEmpty());
    }

    @Test
    public void aLoadThatFailsSaysSoInPlaceOfTheList() throws Exception {
        // No room for the load's working store: the cache directory is taken by a plain file.
        java.io.File cache = activity.getCacheDir();
        for (java.io.File file : cache.listFiles()) file.delete();
        // The cache directory is emptied and replaced by a plain file of the same name.
        assertTrue(cache.delete() && cache.createNewFile());
        activity.reloadHistory();
        waitForLoad();
        labelled(activity.content, "Could not load history.");
        // Deletes the plain file after the check.
        cache.delete();
    }

    @Test
    public void aDashboardRowOpensItsAccountOnly() throws InterruptedException {
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("bank_filter", "Mellat").putExtra("account_filter", "6104337712"));
        assertEquals(1, activity.shown.size());
        assertEquals(3140000L, (long) activity.shown.get(0).balance);
    }

    @Test
    public void inPersianTheRowsTheAccountsFilterAndItsSummaryNameTheAccountInPersianDigits() throws Exception {
        // Called with an empty map and null before switching the language to fa and starting.
        app.core.CashLock.computeBalances(activity, new java.util.LinkedHashMap(), null);
        RuntimeEnvironment.getApplication().getSharedPreferences("balance_language", 0).edit().putString("language", "fa").commit();
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("bank_filter", "Mellat").putExtra("account_filter", "6104337712"));
        String mellat = app.core.BankPatterns.displayName(activity, "Mellat");
        // The expected label is bank display name, " · ", the account label and the account number
        // in the escaped digits.
        String account = mellat + " · " + activity.getString(R.string.account_label) + " \u06f6\u06f1\u06f0\u06f4\u06f3\u06f3\u06f7\u06f7\u06f1\u06f2";
        assertEquals(account, labelled(activity.content, mellat).getText().toString());
        assertTrue(activity.filterSummary.getText().toString().endsWith(account));
        labelled(activity.root, activity.getString(R.string.history_filter_accounts_title)).performClick();
        idleUntil(() -> hasCheckBox(ShadowAlertDialog.getLatestAlertDialog()));
        // In the accounts chooser, the entry with that same label is ticked.
        assertTrue(((android.widget.CheckBox) labelled(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), account)).isChecked());
    }

    @Test
    public void withAPinSetTheLockCoversTheListUntilTheRightPin() throws Exception {
        app.core.LockManager.setUp(activity, "1234", true, false);
        // Both static fields are reset before the start.
        app.core.LockManager.foreground = false;
        app.core.LockManager.lastTickElapsed = 0L;
        start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        assertTrue(activity.appLock.isLockShowing());
        // The PIN is typed into the lock's input and submitted; once the lock is gone, the list
        // has content.
        activity.appLock.input.append("1234");
        activity.appLock.submit();
        idleUntil(() -> !activity.appLock.isLockShowing());
        assertTrue(!activity.appLock.isLockShowing() && activity.content.getChildCount() > 0);
    }
}
