/*
 * Handles the taps on the about screen, with the int action choosing what a tap does: 0 closes the
 * activity, 1 shows a dialog of release notes read from a bundled raw text file, 2 opens
 * onboarding, and any other value counts taps toward unlocking a debug menu. The listener keeps no
 * state of its own. The tap count lives in the activity's tapCount field, and the lock and unlock
 * flags live in the "balance_preferences" shared preferences.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.BidiFormatter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.OnboardingActivity;
import com.solnorel.balance.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class AboutClickListener implements View.OnClickListener {

    public final AboutActivity activity;
    /**
     * Any value other than 0, 1 or 2 reaches the default branch, which is the debug-menu tap
     * counter.
     */
    public final int action;

    public AboutClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(this.action) {
            case 0:
                this.activity.finish();
                break;
            case 1: {
                AboutActivity aboutActivity = this.activity;
                // No dialog is built for an activity that is already finishing or destroyed.
                if (aboutActivity.isFinishing() || aboutActivity.isDestroyed()) {
                    break;
                }
                // Only show the notes while the app lock is off or has already been passed.
                if (aboutActivity.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE)
                        .getBoolean("lock_enabled", false) && LockManager.locked) {
                    break;
                }
                // The formatter follows the layout direction, and the version is wrapped as
                // left-to-right so that a value like "1.2.3" keeps its order inside a
                // right-to-left title.
                BidiFormatter bidiFormatter = BidiFormatter.getInstance(aboutActivity.getResources()
                        .getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
                // This stays "unknown" in the title when the package lookup throws.
                String versionName = "unknown";
                try {
                    versionName = aboutActivity.getPackageManager()
                            .getPackageInfo(aboutActivity.getPackageName(), 0).versionName;
                } catch (Exception ignored) {
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(aboutActivity)
                        .setTitle(aboutActivity.getString(R.string.about_whats_new_in_version,
                                bidiFormatter.unicodeWrap(versionName, TextDirectionHeuristics.LTR)));
                SpannableStringBuilder notes = new SpannableStringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(aboutActivity.getResources()
                        .openRawResource(R.raw.release_notes), StandardCharsets.UTF_8))) {
                    // Set by one or more blank lines in a row and cleared after each text line, so
                    // several blank lines in a row give the same single gap.
                    boolean afterBlankLine = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String trimmed = line.trim();
                        if (trimmed.isEmpty()) {
                            afterBlankLine = true;
                            continue;
                        }
                        boolean isBullet = trimmed.startsWith("\u2022 ");
                        // For example, the lines "Fixes", "", "• A" and "• B" give
                        // "Fixes\n\nA\n\nB". A plain line that follows text with no blank line
                        // between gets only "\n".
                        if (notes.length() > 0) {
                            // Bullets and new paragraphs get an empty line before them.
                            notes.append(!isBullet && !afterBlankLine ? "\n" : "\n\n");
                        }
                        int start = notes.length();
                        if (isBullet) {
                            // Drops the two-character bullet marker, so the span covers just this
                            // line's text, measured from the start recorded before the append.
                            trimmed = trimmed.substring(2);
                        }
                        notes.append(trimmed);
                        if (isBullet) {
                            // The bullet gap is 8 dp, turned into pixels by the activity's dpToPx.
                            notes.setSpan(new BulletSpan(aboutActivity.dpToPx(8.0F)), start,
                                    notes.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        afterBlankLine = false;
                    }
                } catch (IOException | Resources.NotFoundException e) {
                    Log.w("About", "Could not read bundled release notes", e);
                    // Text appended before the failure is thrown away, so the dialog falls back to
                    // the unavailable message rather than showing half the notes.
                    notes.clear();
                }
                // An empty or all-blank file also ends up here with the unavailable message. The
                // close button has no listener, so it only dismisses the dialog.
                aboutActivity.showDialog(dialogBuilder.setMessage(notes.length() <= 0
                        ? aboutActivity.getString(R.string.about_whats_new_unavailable) : notes)
                        .setPositiveButton(R.string.about_whats_new_close, null).create());
                break;
            }
            case 2:
                Context context = this.activity;
                Intent intent = new Intent(context, OnboardingActivity.class);
                context.startActivity(intent);
                break;
            default:
                AboutActivity aboutActivity = this.activity;
                // Once the flag is saved, every later tap opens the menu at once without counting.
                if (aboutActivity.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE)
                        .getBoolean("debug_menu_unlocked", false)) {
                    aboutActivity.showDebugMenu();
                } else {
                    // The count lives on the activity, so it only lasts as long as that instance.
                    // On the seventh tap (6 to 7) it resets to 0, saves the flag, shows a toast
                    // and opens the menu.
                    aboutActivity.tapCount = (aboutActivity.tapCount + 1);
                    if (aboutActivity.tapCount >= 7) {
                        aboutActivity.tapCount = 0;
                        aboutActivity.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("debug_menu_unlocked", true).apply();
                        Toast.makeText(aboutActivity, aboutActivity.getString(R.string.debug_menu_unlocked),
                                Toast.LENGTH_SHORT).show();
                        aboutActivity.showDebugMenu();
                    }
                }
                break;
        }
    }
}
