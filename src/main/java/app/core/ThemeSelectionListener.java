/*
 * Spinner listener that saves one setting per kind: 0 theme, 1 theme color, 2 widget theme, 3
 * language, and any other kind region. Each case writes only when the chosen value differs from
 * the stored one, so the selection a Spinner reports when first shown writes nothing and does not
 * recreate the activity. After saving, every case refreshes widgets through
 * BalanceWidgetProvider.update. Theme, color and language also recreate the activity; widget theme and
 * region do not.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.MainActivity;

public final class ThemeSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final MainActivity activity;
    public ThemeSelectionListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                // Math.min clamps the position to the last index, so an out-of-range position
                // picks the last theme.
                String selected = UiFactory.THEMES[Math.min(position, 2)];
                if (!selected.equals(UiFactory.getTheme(activity))) {
                    activity.getSharedPreferences("balance_theme", Context.MODE_PRIVATE)
                            .edit().putString("theme", selected).apply();
                    BalanceWidgetProvider.update(activity);
                    activity.recreate();
                }
                break;
            }
            case 1: {
                String[] colors = UiFactory.THEME_COLORS;
                String selected = colors[Math.min(position, 7)];
                if (!selected.equals(UiFactory.getThemeColor(activity))) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("balance_theme",
                            Context.MODE_PRIVATE).edit();
                    // Looks the selection up among the first 8 colors and stores "ocean" instead
                    // if it is not found.
                    int index = 0;
                    while (true) {
                        if (index >= 8) {
                            selected = "ocean";
                            break;
                        }
                        if (colors[index].equals(selected)) {
                            break;
                        }
                        index++;
                    }
                    editor.putString("theme_color", selected).apply();
                    BalanceWidgetProvider.update(activity);
                    activity.recreate();
                }
                break;
            }
            case 2: {
                String selected = UiFactory.WIDGET_THEMES[Math.min(position, 3)];
                // An unset widget theme counts as "app".
                if (!selected.equals(activity.getSharedPreferences("balance_theme", Context.MODE_PRIVATE)
                        .getString("widget_theme", "app"))) {
                    activity.getSharedPreferences("balance_theme", Context.MODE_PRIVATE)
                            .edit().putString("widget_theme", selected).apply();
                    BalanceWidgetProvider.update(activity);
                }
                break;
            }
            case 3: {
                String selected = UiFactory.LANGUAGES[Math.min(position, 2)];
                if (!selected.equals(UiFactory.getLanguage(activity))) {
                    activity.getSharedPreferences("balance_language", Context.MODE_PRIVATE)
                            .edit().putString("language", selected).apply();
                    BalanceWidgetProvider.update(activity);
                    activity.recreate();
                }
                break;
            }
            default: {
                // Position 1 maps to region 2, saved as "int"; any other position maps to 1, saved
                // as "ir".
                int region = position == 1 ? 2 : 1;
                if (region != UiFactory.getRegion(activity)) {
                    activity.getSharedPreferences("balance_region", Context.MODE_PRIVATE).edit()
                            .putString("region", region == 2 ? "int" : "ir").apply();
                    // A region change repairs reminder jobs, invalidates the history warmup and
                    // refreshes the balance view and controller in place, so it needs no recreate.
                    CommitmentReminderJobs.requestFullRefresh(activity.getApplicationContext());
                    HistoryWarmup.invalidate();
                    if (activity.balanceView != null) {
                        activity.balanceView.resetCommitments(true);
                        activity.balanceView.invalidate();
                    }
                    if (activity.balanceController != null)
                        activity.balanceController.updateContent();
                    activity.awaitingRefresh = true;
                    activity.maybeRunPendingRefresh();
                    BalanceWidgetProvider.update(activity);
                }
                break;
            }
        }
    }
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Clearing the selection changes nothing for any kind.
        switch (kind) {
            default:
                break;
        }
    }
    /**
     * values is not kept; this behaves exactly like the two-argument constructor.
     */
    public ThemeSelectionListener(MainActivity activity, String[] values, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
