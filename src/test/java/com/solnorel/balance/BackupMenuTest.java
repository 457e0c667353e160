/*
 * The data menu's backup job from the main screen: "create backup" asks for a password, opens the
 * create-document picker and writes the picked document; "restore" opens the open-document picker,
 * asks for the password and the sections, and brings the saved balances back.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AccountBalance;
import app.core.AndroidKeyStoreStandIn;
import app.core.CashLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
    MainActivity activity;

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void fields(View view, ArrayList<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
    }

    // Types the password into every field of the latest dialog and presses its positive button.
    static void confirmPassword(String password) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<EditText> found = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), found);
        for (EditText field : found) field.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pickFromDataMenu(int item, int requestCode, Uri uri) {
        MainActivity.showDataDialog(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (item == 0) confirmPassword("correct horse");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, -1, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void backupCreatedFromTheMenuRestoresTheBalances() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("balance_preferences", 0).edit()
                .putBoolean("onboarding_seen", true).putBoolean("sms_permission_handled", true).commit();
        LinkedHashMap<String, AccountBalance> balances = new LinkedHashMap<>();
        balances.put("Mellat|1234", new AccountBalance("Mellat", 750000L, 1000L, "Mellat", "1234"));
        CashLock.saveBalances(app, balances);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri uri = Uri.parse("content://documents/menu.balance");
        File file = new File(app.getCacheDir(), "menu.balance");
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));

        pickFromDataMenu(0, 20, uri);
        await(() -> app.getString(R.string.backup_created).equals(ShadowToast.getTextOfLatestToast()));

        CashLock.resetBalances(app, true);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        pickFromDataMenu(1, 21, uri);
        confirmPassword("correct horse");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.backup_restored)));
        assertEquals(750000L, CashLock.loadSavedBalances(app).get("Mellat|1234").amount);
    }
}
