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
        TextView view = bodyText(context, text, size, colorOf(context, R.color.fg));
        view.setTypeface(mediumTypeface(context), Typeface.BOLD);
        return view;
    }

    /**
     * A 48dp text button: filled in the primary colour with on-primary text, or plain with
     * primary text, both with a press ripple.
     */
    public static TextView textButton(Context context, String text, boolean filled) {
        TextView view = bodyText(context, text, 14,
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

    // A vertical card with a rounded fill, radius and padding in dp; the dashboard's cards are
    // tapped as a whole, so it is a ButtonLayout, announced as one button.
    public static LinearLayout roundedCard(View host, int color, float radius, float padding) {
        Context context = host.getContext();
        LinearLayout card = new ButtonLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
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

    // Storage: metadata records that a restore applies (SyncRecordApplier).

    /**
     * Applies a record of kind on a deleting direction: with insert, the entry under from moves to
     * to, where an entry already there stays; without it (the key has a tombstone), the entry
     * under to is removed. True when the store changed.
     */
    public static boolean applyInsert(Context context, int kind, String from, String to, boolean insert) {
        return (Boolean) runInTransaction(context, kind, true, true, store -> {
            if (!insert) {
                TaggedEntry entry = store.find(to, kind);
                return entry != null && store.remove(entry);
            }
            TaggedEntry entry = store.find(from, kind);
            return !from.equals(to) && entry != null && moveEntry(store, entry, to, false);
        });
    }

    /**
     * Applies a record to the entry of key and kind: a true tombstone removes it; otherwise tags
     * are merged into its tags, or else text replaces its note. True when the store changed.
     */
    public static boolean applyTagged(Context context, int kind, String key, String text, java.util.ArrayList<String> tags, Boolean tombstone) {
        return (Boolean) runInTransaction(context, kind, true, true, store -> {
            TaggedEntry existing = store.find(key, kind);
            if (Boolean.TRUE.equals(tombstone)) return existing != null && store.remove(existing);
            if (tags != null) {
                java.util.List current = existing == null ? java.util.Collections.EMPTY_LIST : existing.tags;
                java.util.ArrayList merged = Util.merge(current, filterTags(tags));
                return !merged.equals(current) && store.put(kind, key, null, merged);
            }
            String value = normalizeValue(text);
            return value != null && (existing == null || !value.equals(existing.note)) && store.put(kind, key, value, null);
        });
    }

    /** The tags trimmed, without empty ones or repeats, in their first order. */
    public static java.util.ArrayList<String> filterTags(java.util.ArrayList<String> tags) {
        java.util.LinkedHashSet<String> kept = new java.util.LinkedHashSet<>();
        for (String tag : tags) {
            String value = normalizeValue(tag);
            if (value != null) kept.add(value);
        }
        return new java.util.ArrayList<>(kept);
    }
}
