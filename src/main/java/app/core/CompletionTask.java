/*
 * The UI-thread end of a background load, chosen by kind. Kind 0 shows a figure's explanation
 * that FigureLoadTask built, if its dialog is still open and nothing asked to stop. Kinds 2 and 3
 * fill a history filter dialog with the bank (2) or account (3) options that UiUpdateTask loaded,
 * replacing the loading label, and mark the dialog's scan as done in flags[0]. A dialog that has
 * already closed gets nothing.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class CompletionTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final AlertDialog dialog;
    public final Object result;
    public final Object first;
    public final Object second;
    public final Object view;
    public final Object flags;
    public final String text;

    public CompletionTask(AtomicBoolean open, AlertDialog dialog, Activity activity, BooleanSupplier stopCondition, TextView resultView, String figureKey, String figureText) {
        this.kind = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.result = figureKey;
        this.first = open;
        this.second = stopCondition;
        this.view = resultView;
        this.flags = null;
        this.text = figureText;
    }

    public CompletionTask(HistoryActivity activity, AlertDialog dialog, Object totals, LinkedHashSet selected, Object labels, LinearLayout wrap, boolean[] flags, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.result = totals;
        this.first = selected;
        this.second = labels;
        this.view = wrap;
        this.flags = flags;
        this.text = null;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
        switch (kind) {
            case 0: {
                if (!((AtomicBoolean) first).get() || ((BooleanSupplier) second).getAsBoolean()) return;
                // The figure's key line stays on top of the explanation.
                ((TextView) view).setText(result + "\n\n" + text);
                return;
            }
            default: {
                HistoryActivity a = (HistoryActivity) activity;
                LinearLayout wrap = (LinearLayout) view;
                wrap.removeAllViews();
                if (kind == 2) a.fillBankOptions((LoadResult) result, (LinkedHashSet<String>) first, (LinkedHashMap<String, String>) second, wrap);
                else a.fillAccountOptions((ArrayList) ((LoadResult) result).primary, (LinkedHashSet<String>) first, (ArrayList<String>) second, wrap);
                ((boolean[]) flags)[0] = true;
            }
        }
    }
}
