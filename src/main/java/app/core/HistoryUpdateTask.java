/*
 * Applies a string resource to a history status or progress label on the UI thread, but drops the
 * update if it is out of date. Kind 0 writes statusText only if token still equals loadToken,
 * isStale(version) is false and the activity is neither finishing nor destroyed. Any other kind
 * takes the activity from a ProgressReporter. It writes the progress label only if token and
 * version still match progressToken and progressVersion and the dialog, label and bar exist while
 * the dialog is showing.
 */
package app.core;

import android.app.Dialog;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

public final class HistoryUpdateTask implements Runnable {
    public final int kind;
    public final Object holder;
    public final int token;
    public final int version;
    public final int value;

    public HistoryUpdateTask(Object holder, int token, int version, int value, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.token = token;
        this.version = version;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HistoryActivity history = (HistoryActivity) holder;
                int current = history.loadToken;
                if (this.token == current
                        && !history.isStale(this.version)
                        && !history.isDestroyed()
                        && !history.isFinishing()) {
                    TextView status = history.statusText;
                    if (status != null) {
                        // value is passed to setText(int), so it is a string resource id and not a
                        // number to display.
                        status.setText(this.value);
                    }
                }
                return;
            }
            default: {
                HistoryActivity history = (HistoryActivity) ((ProgressReporter) holder).owner;
                if (token == history.progressToken && version == history.progressVersion) {
                    Dialog dialog = history.progressDialog;
                    if (dialog != null && history.progressLabel != null && history.progressBar != null && dialog.isShowing()) {
                        history.progressLabel.setText(value);
                        // Every accepted update also sets the bar to indeterminate.
                        history.progressBar.setIndeterminate(true);
                    }
                }
                return;
            }
        }
    }
}
