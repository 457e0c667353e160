/*
 * Fills the history tag filter's choices when none are cached. Kind 3 runs on its own thread: it
 * reads every tag given so far (CashLock.loadSuggestions; a failed read gives no choices) and
 * posts kind 4 with them. Kind 4 runs on the UI thread: while the dialog is still open it keeps
 * the choices on the activity and replaces the loading line with one checkbox per tag.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class HistoryBackgroundTask implements Runnable {
    public final HistoryActivity activity;
    public final Context context;
    public final AlertDialog dialog;
    public final LinearLayout layout;
    public final LinkedHashSet selected;
    public final ArrayList tags;
    public final int kind;

    public HistoryBackgroundTask(HistoryActivity activity, Context context, AlertDialog dialog,
            LinearLayout layout, LinkedHashSet selected, int kind) {
        this(activity, context, dialog, layout, selected, null, kind);
    }

    public HistoryBackgroundTask(HistoryActivity activity, Context context, AlertDialog dialog,
            LinearLayout layout, LinkedHashSet selected, ArrayList tags, int kind) {
        this.activity = activity;
        this.context = context;
        this.dialog = dialog;
        this.layout = layout;
        this.selected = selected;
        this.tags = tags;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ArrayList loaded;
            try {
                loaded = new ArrayList(CashLock.loadSuggestions(context));
            } catch (RuntimeException e) {
                Log.w("BalanceHistory", "tag choices unreadable", e);
                loaded = new ArrayList();
            }
            activity.runOnUiThread(new HistoryBackgroundTask(activity, context, dialog, layout, selected, loaded, 4));
            return;
        }
        if (activity.isDestroyed() || !dialog.isShowing()) return;
        activity.tagChoices = tags;
        activity.showTagChoices(layout, tags, selected, dialog);
    }
}
