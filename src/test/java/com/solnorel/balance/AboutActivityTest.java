/*
 * Checks the About screen's "what's new" entry. Tapping it shows a dialog with the bundled release
 * notes, and while the app lock is on and locked, tapping opens no dialog. find searches the view
 * tree depth-first for a TextView whose whole text matches. tapWhatsNew uses it to click the label
 * found through its string resource.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    static TextView find(View view, String text) {
        // Only a match on the full text counts, and the first one in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapWhatsNew(AboutActivity activity) {
        // If no view carries the label, find returns null and the click throws.
        find(activity.getWindow().getDecorView(), activity.getString(R.string.about_whats_new)).performClick();
    }

    @Test
    public void whatsNewShowsTheBundledReleaseNotes() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tapWhatsNew(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The release notes are read from the message view of the latest AlertDialog.
        String notes = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The bullet marks are dropped and the lines kept in order.
        assertTrue(notes, notes.startsWith("Version 1.0\n\nBalances of each bank account"));
        assertTrue(notes, notes.contains("History of transactions"));
    }

    @Test
    public void notesStayHiddenWhileTheAppIsLocked() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // commit writes the lock setting before the tap.
        activity.getSharedPreferences("balance_preferences", 0).edit().putBoolean("lock_enabled", true).commit();
        LockManager.locked = true;
        try {
            tapWhatsNew(activity);
        } finally {
            // The static lock flag is reset even when the tap throws, so later tests do not start
            // locked.
            LockManager.locked = false;
        }
        // No AlertDialog was created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
