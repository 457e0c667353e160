/*
 * The members of the shared helpers that UiFactory lacks; its static calls to UiFactory's members
 * resolve there through the subclass.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.R;

public class ContextHelper extends UiFactory {
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("balance_preferences", Context.MODE_PRIVATE);
    }

    public static boolean use24Hour(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    // Bold text in the foreground colour, for headings and amounts.
    public static TextView titleText(Context context, String text, float size) {
        TextView view = createTintedText(context, text, size, colorOf(context, R.color.fg));
        view.setTypeface(mediumTypeface(context), Typeface.BOLD);
        return view;
    }

    /**
     * A 48dp text button: filled in the primary colour with on-primary text, or plain with
     * primary text, both with a press ripple.
     */
    public static TextView textButton(Context context, String text, boolean filled) {
        TextView view = createTintedText(context, text, 14,
                colorOf(context, filled ? R.color.expressive_on_primary : R.color.expressive_primary));
        view.setTypeface(mediumTypeface(context));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        view.setBackground(pressableBackground(context, filled
                ? roundedRect(context, colorOf(context, R.color.expressive_primary), 24) : null));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    // A 48dp borderless image button; the icon may be set later.
    public static ImageButton iconButton(Context context, Drawable icon, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(icon);
        button.setContentDescription(description);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setBackground(pressableBackground(context, null));
        return button;
    }

    // A vertical card with a rounded fill, radius and padding in dp.
    public static LinearLayout roundedCard(View host, int color, float radius, float padding) {
        Context context = host.getContext();
        LinearLayout card = createColumn(context);
        card.setBackground(roundedRect(context, color, radius));
        int pad = dp(context, padding);
        card.setPadding(pad, pad, pad, pad);
        return card;
    }

    // Storage: database files of a generation directory.

    /** The database file and its journal, write-ahead log and shared-memory companions. */
    public static java.io.File[] databaseFiles(java.io.File database) {
        String path = database.getPath();
        return new java.io.File[]{database, new java.io.File(path + "-journal"), new java.io.File(path + "-wal"), new java.io.File(path + "-shm")};
    }

    public static void ensureDirectory(java.io.File directory) {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new android.database.sqlite.SQLiteException("storage directory unavailable");
        }
    }

    /** The preferences file that stands for "balance_data" in the generation named base. */
    public static String preferencesName(String base) {
        return base + "_balance_data";
    }
}
