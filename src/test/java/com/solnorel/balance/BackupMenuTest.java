/*
 * The data menu's backup job from the main screen: "create backup" asks for a password, opens the
 * create-document picker and writes the picked document; "restore" opens the open-document picker,
 * asks for the password and the sections, and brings every section back onto a wiped phone; a
 * second restore adds nothing, and a commitment edited on the phone since is kept.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AccountBalance;
import app.core.AccountKeys;
import app.core.AndroidKeyStoreStandIn;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.CashLock;
import app.core.ContextHelper;
import app.core.DeviceIds;
import app.core.Dispatcher;
import app.core.EditorRegistry;
import app.core.LedgerEntry;
import app.core.MergeStats;
import app.core.RecordConsumer;
import app.core.SmsInboxProvider;
import app.core.SmsProcessor;
import app.core.TimeBudget;
import app.core.UiFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupMenuTest {
    /**
     * A Mellat debit whose date, amount, balance and content match the message record restored in
     * fillOldPhone.
     */
    public static final LedgerEntry PAID = new LedgerEntry("Mellat", "1234", 1000L, -250000L, 750000L, "s1", "body 1");
    /**
     * A cash entry with no account and no content; its key carries the note "wallet".
     */
    public static final LedgerEntry CASH = new LedgerEntry("Cash", null, 3000L, 780000L, null, null, null);
    /**
     * Midnight of 10 January 2024 in the default zone, used as both the loan's start and its
     * settlement day.
     */
    public static final long DAY = java.time.LocalDate.of(2024, 1, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    MainActivity activity;

    /** The old phone: a balance, two transactions and a message, notes and tags, a settled loan and cash with a noted entry. */
    public static void fillOldPhone(Context app) throws Exception {
        AndroidKeyStoreStandIn.install();
        // Clears the registry's cached source before the commitment writes below.
        EditorRegistry.source = null;
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        // Balances are keyed "bank|account", as the restore check on "Mellat|1234" expects.
        balances.put("Mellat|1234", new AccountBalance("Mellat", 750000L, 1000L, "Mellat", "1234"));
        CashLock.saveBalances(app, balances);
        DeviceIds.runLocked(app, false, true, scanner -> {
            // The consumer starts at the next free ordinal and stores PAID, then a Saderat credit
            // with no account or content.
            RecordConsumer consumer = new RecordConsumer(scanner, new long[]{scanner.begin()}, 0);
            consumer.accept(PAID);
            consumer.accept(new LedgerEntry("Saderat", null, 2000L, 90000L, null, null, null));
            return null;
        });
        // A message record with sender, body and date matching PAID, carrying one transaction and
        // one balance.
        new SmsProcessor(app, new MergeStats(), 0).restore("{\"sender\":\"3000505\",\"body\":\"body 1\",\"arrival\":1000,\"rule\":1,"
                + "\"transactions\":[{\"parser\":1,\"bank\":\"Mellat\",\"account\":\"1234\",\"date\":1000,\"amount\":-250000,\"bal\":750000}],"
                + "\"balances\":[{\"parser\":1,\"bank\":\"Mellat\",\"account\":\"1234\",\"date\":1000,\"balance\":750000}]}");
        // The call with 1 files a note and the call with 4 a tag list, both under PAID's key; the
        // cash entry gets the note "wallet".
        ContextHelper.applyTagged(app, 1, CashLock.entryKey(PAID), "rent", null, false);
        ContextHelper.applyTagged(app, 4, CashLock.entryKey(PAID), null, new ArrayList<>(Arrays.asList("home", "monthly")), null);
        ContextHelper.applyTagged(app, 1, CashLock.entryKey(CASH), "wallet", null, false);
        CalendarConverter loan = new CalendarConverter("loan", "Loan", -500L, 3, DAY, null, CalendarType.GREGORIAN, ZoneId.systemDefault(),
                false, 0L, Collections.emptyMap());
        // Version 1 lets the local edit at version 2 win over the backup later.
        loan.version = 1;
        EditorRegistry.apply(app, session -> {
            session.save(loan);
            // The settlement on DAY comes back after restore as the loan's only skipped date.
            return session.recordSettlement("loan", DAY, true);
        });
        // The cash account holds 780,000 with CASH as its one entry.
        AccountKeys.save(ContextHelper.prefs(app), new TimeBudget(780000L, 3000L, 3000L, Collections.singletonList(CASH)));
    }

    /** A fresh phone: every store gone, the preferences left as the first start leaves them. */
    public static void wipe(Context app) {
        // The commitments database is closed before its file is deleted.
        EditorRegistry.open(app).db.close();
        EditorRegistry.source = null;
        app.deleteDatabase("commitments.db");
        for (String name : new String[]{"transactions.db", "sources.db", "metadata.db"}) {
            // These three stores live under the storage context, not the app's own database
            // directory.
            UiFactory.storageContext(app).getDatabasePath(name).delete();
        }
        ContextHelper.prefs(app).edit().remove("cash_state").commit();
        CashLock.resetBalances(app, true);
    }

    public static List<LedgerEntry> transactions(Context app) {
        ArrayList<LedgerEntry> entries = new ArrayList<>();
        DeviceIds.visitEntries(app, 256, entries::add);
        return entries;
    }

    public static int messages(Context app) {
        int[] count = {0};
        Dispatcher.dispatch(app, 256, (sms, entries, balances) -> count[0]++);
        return count[0];
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds in all. Each pass idles the main
     * looper so posted results can run, and the final assert fails the test if the condition never
     * held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects every EditText under view in depth-first order.
     */
    static void fields(View view, ArrayList<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
    }

    // Types the password into every field of the latest dialog and presses its positive button.
    static void confirmPassword(String password) {
        // The looper is idled first so the latest dialog is the one just posted. The same password
        // goes into every field, which also fills any confirmation field.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<EditText> found = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), found);
        for (EditText field : found) field.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the data menu and taps an item, then answers the document picker it starts. Item 0,
     * create backup, asks for the password before the picker opens.
     */
    void pickFromDataMenu(int item, int requestCode, Uri uri) {
        MainActivity.showDataDialog(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (item == 0) confirmPassword("correct horse");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        // -1 is Activity.RESULT_OK, and the picked document is the given uri.
        shadowOf(activity).receiveResult(picker.intent, -1, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Restores from the menu: registers the backup file as the document's input, picks item 1 with
     * request code 21, types the password, and presses the positive button of the next dialog. It
     * then waits for the restored toast and returns that toast's text.
     */
    String restoreFromMenu(Application app, Uri uri, File file) throws Exception {
        // Resetting toasts keeps an earlier restored toast from ending the wait early.
        ShadowToast.reset();
        // A new FileInputStream on each call lets the second restore read the file from its start.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        pickFromDataMenu(1, 21, uri);
        confirmPassword("correct horse");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.backup_restored)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void backupCreatedFromTheMenuRestoresEverySection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both preferences are set before the activity is built.
        app.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The old phone is filled after MainActivity is set up, so the data is in place when the
        // backup is created.
        fillOldPhone(app);
        Uri uri = Uri.parse("content://documents/menu.balance");
        File file = new File(app.getCacheDir(), "menu.balance");
        // The output stream must be registered before the create picker returns, so the backup is
        // written into the cache file.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        pickFromDataMenu(0, 20, uri);
        await(() -> app.getString(R.string.backup_created).equals(ShadowToast.getTextOfLatestToast()));

        wipe(app);
        String summary = restoreFromMenu(app, uri, file);
        // The message is the restored line, then the summary with the counts 1, 2, 1 and 3, then
        // the cash-imported line.
        assertEquals(app.getString(R.string.backup_restored) + "\n" + app.getString(R.string.backup_restore_summary, 1, 2, 1, 3)
                + "\n" + app.getString(R.string.backup_restore_cash_imported), summary);
        assertEquals(750000L, CashLock.loadSavedBalances(app).get("Mellat|1234").amount);
        // Transactions come back in stored order: PAID with its content, then the Saderat entry
        // with none.
        assertEquals(Arrays.asList(PAID.content, null), Arrays.asList(transactions(app).get(0).content, transactions(app).get(1).content));
        assertEquals(1, messages(app));
        assertEquals("rent", UiFactory.readNote(app, CashLock.entryKey(PAID)));
        assertEquals("wallet", UiFactory.readNote(app, CashLock.entryKey(CASH)));
        // Tags come back as suggestions in the order they were filed.
        assertEquals(Arrays.asList("home", "monthly"), CashLock.loadSuggestions(app));
        CalendarConverter loan = CashLock.loadCommitments(app).get(0);
        // The settlement recorded on DAY comes back as the loan's skipped date.
        assertEquals(Collections.singletonList(DAY), loan.skippedDates);
        assertEquals(780000L, AccountKeys.loadAccount(app).amount);
        // The cash entry is compared by its key.
        assertEquals(CashLock.entryKey(CASH), CashLock.entryKey((LedgerEntry) AccountKeys.load(ContextHelper.prefs(app)).entries.get(0)));

        // History opens over the inbox and keeps the restored rows, so a second restore adds none of them.
        SmsInboxProvider.install("stubs/sample-inbox.txt");
        // Granting READ_SMS and expanding all history let HistoryActivity load the sample inbox.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS);
        ContextHelper.prefs(app).edit().putBoolean("expand_all_history", true).commit();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Waits until both the first load and the page load are done and more than 11 rows are
        // shown.
        await(() -> !history.loading && !history.pageLoading && history.shown.size() > 11);
        assertTrue(history.shown.stream().anyMatch(entry -> CashLock.entryKey(PAID).equals(CashLock.entryKey(entry))));

        // A local edit raises the version: the phone's copy stays over the backup's older one.
        CalendarConverter edited = new CalendarConverter("loan", "Car loan", -500L, 3, DAY, null, CalendarType.GREGORIAN,
                ZoneId.systemDefault(), false, 0L, Collections.emptyMap());
        // Version 2 is above the backup's version 1.
        edited.version = 2;
        EditorRegistry.apply(app, session -> { session.save(edited); return null; });
        // The second restore reports no additions.
        assertEquals(app.getString(R.string.backup_restored) + "\n" + app.getString(R.string.backup_restore_summary_none),
                restoreFromMenu(app, uri, file));
        // The total includes the rows that history kept from the inbox.
        assertEquals(13, transactions(app).size());
        assertEquals(1, CashLock.loadCommitments(app).size());
        // The phone's title survives, so the backup's older copy of the loan did not replace it.
        assertEquals("Car loan", CashLock.loadCommitments(app).get(0).title);
        // The cash amount is unchanged by the second restore.
        assertEquals(780000L, AccountKeys.loadAccount(app).amount);
    }
}
