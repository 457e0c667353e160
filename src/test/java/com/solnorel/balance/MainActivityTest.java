/*
 * Drives MainActivity under Robolectric on the stubbed inbox and key store: dashboard rows and
 * headings, the PIN lock and fingerprint prompt, the display, data and lock-setup dialogs, and the
 * saved balances shown without SMS access. setUp fakes finished onboarding and a READ_SMS grant
 * before each test, and tearDown clears the static lock and cash state afterwards. Loading
 * completes asynchronously, so tests poll with waitFor (for a text on screen) or until (for a
 * condition), both draining the main looper between sleeps. find and collect walk the view tree to
 * reach dialog widgets and visible text.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AndroidKeyStoreStandIn;
import app.core.BalanceSnapshot;
import app.core.CalendarConverter;
import app.core.CalendarType;
import app.core.CashLock;
import app.core.JalaliDate;
import app.core.LockManager;
import app.core.SmsInboxProvider;
import app.core.UiFactory;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        // Marking onboarding seen and the SMS permission handled lets the activity start past
        // onboarding, as the class heading describes.
        app.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        // LockManager's foreground flag and last tick are static fields, so they are reset here to
        // keep one test's lock timing from carrying into the next.
        LockManager.foreground = false;
        LockManager.lastTickElapsed = 0L;
    }

    // The lock and cash state is static: later tests start unlocked and with no main screen.
    @After
    public void tearDown() {
        LockManager.locked = false;
        CashLock.appContext = null;
    }

    @Test
    public void startsAndShowsTheAccountsOfTheInbox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = waitFor(activity, "6104337712");
        // All four account numbers must appear; the loop waits only for one of them, so the others
        // must already be on screen by then.
        for (String account : new String[] {"4512563478", "6104337712", "0215478963001", "47001234567890"}) {
            assertTrue(account + " in:\n" + texts, texts.contains(account));
        }
        // The commitments card's title names today: month and day.
        int[] today = CalendarConverter.toDateParts(System.currentTimeMillis(), CalendarType.JALALI);
        // collect ends each TextView's text with a newline, so this matches a title of month name,
        // a space and the day number; today is read from the same clock as the activity, so it
        // matches unless the day changes in between.
        assertTrue(texts, texts.contains(JalaliDate.monthName(today[1], true, false) + " " + today[2] + "\n"));
    }

    @Test
    public void withAPinSetItOpensOnTheLockAndTheRightPinOpensTheDashboard() throws Exception {
        // A throwaway Activity supplies the context for storing PIN 1234 before MainActivity
        // exists, so it is built already locked.
        LockManager.setUp(Robolectric.buildActivity(Activity.class).get(), "1234", true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.lockView.isLockShowing());
        // Typing into the lock's input and calling submit() stands in for the pad; the unlock
        // finishes asynchronously, hence the loop of up to 500 rounds of 10 ms.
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

    // Language: with فارسی chosen the dashboard's labels come from values-fa (total_balance_label, footer_display).
    @Test
    public void persianChosenShowsTheDashboardInPersian() throws Exception {
        // The language preference is committed before the activity is built; checking that the
        // English label is absent shows the Persian one did not merely sit beside it.
        RuntimeEnvironment.getApplication().getSharedPreferences("balance_language", 0).edit().putString("language", "fa").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = waitFor(activity, "موجودی کل");
        assertTrue(texts, texts.contains("موجودی کل") && texts.contains("نمایش"));
        assertFalse(texts, texts.contains("Total balance"));
    }

    // Display: ticking "Show cash on dashboard" asks "Turn on cash?"; "Turn on" shows the cash card.
    @Test
    public void tickingShowCashAsksFirstAndTurnOnShowsTheCashCard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.showDisplaySettings(activity);
        // showDisplaySettings keeps the dialog in currentDialog, whose window is searched for the
        // checkbox by its exact label.
        CheckBox cash = (CheckBox) find(activity.currentDialog.getWindow().getDecorView(), "Show cash on dashboard").get(0);
        // Waits, up to 200 rounds of 25 ms, for the checkbox to be enabled before ticking it.
        until(cash::isEnabled);
        cash.performClick();
        until(() -> texts(activity.currentDialog.getWindow().getDecorView()).contains("Turn on cash?"));
        activity.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cash card only exists by id once the dashboard rebuilds, and the saved preference
        // confirms the choice was stored, not just shown.
        until(() -> activity.findViewById(R.id.dashboard_cash_card) != null);
        assertTrue(activity.getSharedPreferences("balance_preferences", 0).getBoolean("cash_enabled", false));
    }

    // Data -> Reset balances with "Also delete cash notes" ticked deletes the notes of the differences.
    @Test
    public void resetWithCashNotesTickedDeletesTheNotes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "6104337712");
        // writeResidualNote stores the note under CashLock.snapshotKey(span); the check below
        // looks up that same key to see it gone.
        BalanceSnapshot span = new BalanceSnapshot("Mellat", "4512563478", 1000L, 2000L, -500L, 0);
        CashLock.writeResidualNote(activity, span, "rent in cash");
        MainActivity.showDataDialog(activity);
        // The reset is reached by list position 3, so reordering the data dialog's items changes
        // which action this test runs.
        shadowOf(activity.currentDialog.getListView()).performItemClick(3);
        ((CheckBox) find(activity.currentDialog.getWindow().getDecorView(), "Also delete cash notes").get(0)).setChecked(true);
        activity.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done only once the balance view stops loading and a lookup of the note's key returns
        // null; the provenance preference must be cleared as well.
        until(() -> !activity.balanceView.loading && UiFactory.runInTransaction(activity, 1, false, false,
                store -> store.find(CashLock.snapshotKey(span), 1)) == null);
        assertTrue(activity.getSharedPreferences("balance_preferences", 0).getString("residual_note_provenance", null) == null);
    }

    // Lock setup takes no PIN longer than the pad's six digits.
    @Test
    public void lockSetupRefusesAPinThePadCannotTake() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showLockSetupDialog(false);
        // With null, find returns the edit fields in tree order; both get the same eight-digit
        // PIN, so the two entries agree and only the length rule can refuse it.
        ArrayList<View> fields = find(activity.currentDialog.getWindow().getDecorView(), null);
        ((EditText) fields.get(0)).setText("12345678");
        ((EditText) fields.get(1)).setText("12345678");
        // Idling lets the fields' text handling run before the positive button is pressed.
        ShadowLooper.idleMainLooper();
        activity.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("PIN must be 4 to 6 digits.", ShadowToast.getTextOfLatestToast());
        // The refused PIN must also leave the lock off, not just show the toast.
        assertFalse(LockManager.isEnabled(activity));
    }

    // With fingerprint on, the prompt comes when the user returns to the locked app, not as it goes away.
    @Test
    public void theFingerprintPromptComesOnReturnNotOnLeaving() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        LockManager.setUp(Robolectric.buildActivity(Activity.class).get(), "1234", true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // finishSuccess settles the start-up prompt; requestToken then serves as a counter of
        // prompts. Pausing and stopping must leave it unchanged, while restart, resume and
        // regained window focus must raise it by exactly one.
        activity.lockView.finishSuccess();
        int prompts = activity.lockView.requestToken;
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertEquals(prompts, activity.lockView.requestToken);
        controller.restart().start().resume().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(prompts + 1, activity.lockView.requestToken);
    }

    // Cancel on the code prompt of a guarded action (changing the code) closes it while the app is unlocked.
    @Test
    public void cancelClosesTheCodePromptOfAGuardedAction() throws Exception {
        LockManager.setUp(Robolectric.buildActivity(Activity.class).get(), "1234", true, false);
        // With the app marked in the foreground and unlocked, promptLockChange shows the code
        // prompt as a guard on one action rather than as the start-up lock.
        LockManager.foreground = true;
        LockManager.locked = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.promptLockChange();
        assertTrue(activity.lockView.isLockShowing());
        find(activity.lockView, "Cancel").get(0).performClick();
        assertFalse(activity.lockView.isLockShowing());
        // Cancel must also drop the pending action, so the guarded change never runs later.
        assertNull(activity.pendingAction);
    }

    // The lock pad's dots and keys stand in the middle of the screen.
    @Test
    public void theLockPadIsCentred() throws Exception {
        LockManager.setUp(Robolectric.buildActivity(Activity.class).get(), "1234", true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // For the dots row and the keypad's first row, the left gap is the first child's left edge
        // and the right gap is the row width minus the last child's right edge; for example, a
        // width of 300 with children from 50 to 251 gives 50 and 49, within the one-pixel
        // tolerance, while left > 0 refuses a row packed against its start.
        for (ViewGroup row : new ViewGroup[] {activity.lockView.dots, (ViewGroup) activity.lockView.keypad.getChildAt(0)}) {
            int left = row.getChildAt(0).getLeft(), right = row.getWidth() - row.getChildAt(row.getChildCount() - 1).getRight();
            assertTrue(left + " " + right, left > 0 && Math.abs(left - right) <= 1);
        }
    }

    // Data -> Re-read SMS: the progress bar counts the messages as they are read.
    @Test
    public void rereadingTheSmsCountsThemOnTheProgressBar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "6104337712");
        until(() -> !activity.balanceView.loading);
        MainActivity.showDataDialog(activity);
        // Position 2 opens a confirmation first; only after its positive button does the reading
        // start.
        shadowOf(activity.currentDialog.getListView()).performItemClick(2);
        AlertDialog confirm = activity.currentDialog;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress dialog is recognised as a newer dialog than the confirmation, once the
        // balance view stops loading.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && !activity.balanceView.loading);
        // The bar is the second child of the dialog's custom view, so a change to that layout
        // changes what is read here.
        ProgressBar bar = (ProgressBar) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        assertFalse(bar.isIndeterminate());
        // A max above 1 shows the bar counted messages rather than a single step, and progress
        // equal to max shows it reached the end.
        assertTrue(bar.getProgress() + " of " + bar.getMax(), bar.getMax() > 1 && bar.getProgress() == bar.getMax());
    }

    // Without SMS access the dashboard shows the saved balances (SavedBalancesTask) on cards that are
    // announced as buttons (ButtonLayout).
    @Test
    public void withoutSmsAccessTheSavedBalancesShowOnButtonCards() throws Exception {
        // Denying READ_SMS overrides the grant made in setUp, so only the saved balances can fill
        // the dashboard.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        java.util.LinkedHashMap<String, app.core.AccountBalance> saved = new java.util.LinkedHashMap<>();
        saved.put("Mellat|4512563478", new app.core.AccountBalance("Mellat", 39_670_000L, 1000L, "+983000505", "4512563478"));
        CashLock.saveBalances(RuntimeEnvironment.getApplication(), saved);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = waitFor(activity, "Showing saved balances.");
        assertTrue(texts, texts.contains("4512563478") && texts.contains("Showing saved balances."));
        // The accessibility class name is what gets announced, so Button here means the card is
        // announced as a button.
        assertEquals("android.widget.Button", activity.findViewById(R.id.dashboard_total_card).getAccessibilityClassName());
    }

    /**
     * Polls up to 200 times with 25 ms sleeps (about five seconds) and then asserts, so a
     * condition never met fails here rather than in the caller's next step.
     */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    // The views showing text (or, with null, the edit fields) under root, in order.
    private static ArrayList<View> find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // EditText is itself a TextView, so with a text given an edit field holding that exact
        // text matches too; the tree is walked parent before children, which fixes the order of
        // results.
        if (text == null ? root instanceof EditText : root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    private static String texts(View root) {
        StringBuilder shown = new StringBuilder();
        // Goes through collect, so hidden views are left out and each text ends with a newline.
        collect(root, shown);
        return shown.toString();
    }

    /**
     * Tries up to 100 rounds of 50 ms and returns the last text seen even when the target never
     * appeared, leaving callers to assert on it; since texts starts empty, at least one round
     * always runs for a non-empty target.
     */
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
        // An invisible or gone view stops the walk for its whole subtree, so text in hidden cards
        // or panels never counts as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
