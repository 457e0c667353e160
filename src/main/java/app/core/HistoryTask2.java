/*
 * Runs one of three deferred UI callbacks, chosen by kind. Before it touches any view, each branch
 * checks that the request it carries is still the current one. The generic fields target, token,
 * payload and errorCode mean different things per kind: an activity with a request token and a
 * completion consumer, an activity with a history generation and a page result, or a preview
 * dialog with its request id and a computed PeriodWindow. A stale token makes the task return with
 * no side effects, so a task posted for an older request never overwrites newer state.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

public final class HistoryTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public final Object payload;
    public final int errorCode;

    /**
     * Always builds the load-result task (kind 2, handled by the default branch), with payload
     * taken last but stored in the same field.
     */
    public HistoryTask2(HistoryActivity target, int token, int errorCode, ProgressConsumer payload) {
        this.kind = 2;
        this.target = target;
        this.token = token;
        this.errorCode = errorCode;
        this.payload = payload;
    }

    /**
     * kind decides how run() casts the untyped fields, so target and payload must have the types
     * that branch expects or run() throws ClassCastException.
     */
    public HistoryTask2(Object target, int token, Object payload, int errorCode, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        // kind 0 refreshes the cash-history preview, 1 reports a failed page load, any other value delivers a load result
        switch (this.kind) {
            default:
                HistoryActivity activity = (HistoryActivity) this.target;
                ProgressConsumer payload = (ProgressConsumer) this.payload;
                // A result for a superseded request is dropped completely, and the consumer is not
                // called.
                if (!activity.isCurrentGeneration(token)) {
                    return;
                }
                // The history refresh runs before the consumer receives the code, and only on
                // success (errorCode 0) with refreshOnSuccess set.
                if (errorCode == 0 && activity.refreshOnSuccess) {
                    activity.reloadHistory();
                }
                payload.accept(errorCode);
                return;
            case 1:
                HistoryActivity historyActivity = (HistoryActivity) this.target;
                HistoryResult result = (HistoryResult) this.payload;
                // The toast appears only while all of this still holds: same generation, the same
                // pending page object (identity), a live activity, errorCode equal to pageRequest,
                // and loading still flagged. Any mismatch discards the failure silently.
                if (token == historyActivity.historyGeneration && historyActivity.pendingPage == result && !historyActivity.isDestroyed() && !historyActivity.isFinishing() && errorCode == historyActivity.pageRequest && historyActivity.pageLoading) {
                    Toast.makeText(historyActivity, ContextHelper.isPersian(historyActivity) ? "\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0635\u0641\u062d\u0647\u0654 \u062a\u0627\u0631\u06cc\u062e\u0686\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f" : "History page could not be loaded", 0).show();
                    return;
                }
                return;
            case 0:
                HistoryEntryDialog dialog = (HistoryEntryDialog) this.target;
                int requestId = this.token;
                PeriodWindow window = (PeriodWindow) this.payload;
                // paused is cleared before any early return, so a dropped result still unpauses
                // the dialog.
                dialog.paused = false;
                if (!dialog.isActive() || dialog.locked) {
                    return;
                }
                // A different id means newer input arrived, so the refresh task is re-posted at
                // previewDeadline if a value is still waiting, rather than showing this result.
                if (requestId != dialog.requestId) {
                    if (dialog.pendingValue != null) {
                        dialog.handler.postAtTime(dialog.refreshTask, dialog.previewDeadline);
                        return;
                    }
                    return;
                }
                View infoText = dialog.infoText;
                TextView previewText = dialog.previewText;
                HistoryDialogController host = dialog.host;
                // Button -1 (positive) is enabled for that specific failure message, or for a
                // non-null window whose hasWindow is false. Any other error, or a window with
                // hasWindow set, disables it.
                dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(errorCode == R.string.cash_history_preview_failed || (window != null && !window.hasWindow));
                // A nonzero code is a string resource id shown as the preview, and window is
                // dereferenced only when the code is 0.
                if (errorCode != 0) {
                    previewText.setText(errorCode);
                    previewText.setVisibility(View.VISIBLE);
                    return;
                }
                boolean hasWindow = window.hasWindow;
                long sourceId = window.sourceDigest;
                long rangeCount = window.limit;
                if (hasWindow) {
                    Context context = host.activity;
                    Object[] formatArgs = new Object[3];
                    boolean rtl = host.rtlLayout;
                    // The first argument joins the date and time of the rangeCount timestamp with
                    // " · " between them.
                    formatArgs[0] = DateRangeCalendar.formatDate(DateRangeCalendar.fromMillis(rangeCount, rtl), rtl, host.bracketLabels) + " · " + HistoryDialogController.formatTime(host, rangeCount);
                    formatArgs[1] = HistoryDialogController.formatBalance(host, window.balance);
                    formatArgs[2] = HistoryDialogController.formatBalance(host, window.amount);
                    previewText.setText(context.getString(R.string.cash_history_preview_insufficient, formatArgs));
                    // 8 is View.GONE, so the status line is hidden only in the insufficient-window
                    // case.
                    dialog.statusText.setVisibility(View.GONE);
                    // The info link appears only when there is no recovery draft and carry is
                    // positive, and it opens a kind-3 DialogClickListener for this window.
                    if (dialog.recoveryDraft == null && window.carry > 0) {
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setOnClickListener(new DialogClickListener(dialog, window, 3));
                    }
                } else if (window.includeEnd) {
                    // With includeEnd both sourceId and window.start are shown as balances.
                    // Otherwise only sourceId is shown.
                    previewText.setText(host.activity.getString(R.string.cash_history_preview_balance, HistoryDialogController.formatBalance(host, sourceId), HistoryDialogController.formatBalance(host, window.start)));
                } else {
                    previewText.setText(host.activity.getString(R.string.cash_history_preview_history_only, HistoryDialogController.formatBalance(host, sourceId)));
                }
                // All three success branches reach this line, and 0 is View.VISIBLE.
                previewText.setVisibility(View.VISIBLE);
                return;
        }
    }
}
