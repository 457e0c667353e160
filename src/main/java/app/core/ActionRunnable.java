/*
 * Runs one of several steps chosen by kind, reusing three Object fields whose meaning depends on
 * kind. Kind 0 loads a ledger annotation in the background and posts kind 1 to the loader's UI
 * thread; kind 2 records an option choice; kind 3 builds a commitment card and posts a CardTask;
 * kind 4 finishes an export; any other kind finishes a backup restore on MainActivity. Completions
 * compare opSeq with the owner's current counter so results of superseded operations are dropped.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.LinkedHashMap;
import java.util.List;

/** Background completions and fixed callbacks; the kind selects the work and the objects it casts. */
    public final class ActionRunnable implements Runnable {
        public final int kind;
        public final Object activity;
        /**
         * These are cast per kind; for kind 1 dialogDismissed holds the loaded LoadResult
         * and errorView the LedgerEntry.
         */
        public final Object dialogDismissed;
        public final int opSeq;
        public final Object errorView;

        /**
         * Fixed to kind 2: opSeq is the chosen option index, and the arrays are shared with the
         * caller so the choice is visible there.
         */
        public ActionRunnable(CommitmentsActivity activity, int[] dialogDismissed, int opSeq, TextView[] errorView) {
            this.kind = 2;
            this.activity = activity;
            this.dialogDismissed = dialogDismissed;
            this.opSeq = opSeq;
            this.errorView = errorView;
        }

        public ActionRunnable(Object activity, int opSeq, Object dialogDismissed, Object errorView, int kind) {
            this.kind = kind;
            this.activity = activity;
            this.opSeq = opSeq;
            this.dialogDismissed = dialogDismissed;
            this.errorView = errorView;
        }

        public ActionRunnable(Object activity, Context dialogDismissed, Object errorView, int opSeq, int kind) {
            this.kind = kind;
            this.activity = activity;
            this.dialogDismissed = dialogDismissed;
            this.errorView = errorView;
            this.opSeq = opSeq;
        }

        @Override
        public void run() {
            LoadResult annotation = null;
            switch (kind) {
                case 0: {
                    HistoryDialogController loader = (HistoryDialogController) activity;
                    Context context = (Context) dialogDismissed;
                    LedgerEntry entry = (LedgerEntry) errorView;
                    try {
                        annotation = LedgerUtil.loadAnnotation(context, entry);
                    } catch (Exception ignored) {
                        // a failed load is reported as a null annotation
                    }
                    Activity owner = loader.activity;
                    // The same opSeq travels to the UI-thread step so it can be matched against
                    // loadSeq there.
                    owner.runOnUiThread(new ActionRunnable(loader, this.opSeq, annotation, entry, 1));
                    return;
                }
                case 1: {
                    HistoryDialogController loader = (HistoryDialogController) activity;
                    LoadResult result = (LoadResult) dialogDismissed;
                    LedgerEntry entry = (LedgerEntry) errorView;
                    int loadSeq = loader.generation;
                    Activity owner = loader.activity;
                    // Only the latest load counts: with opSeq 2 while loadSeq is 3, the result is
                    // ignored and loading stays as the newer load left it.
                    if (opSeq == loadSeq) {
                        loader.dismissed = false;
                        // No toast or details are shown once the loader is no longer active.
                        if (loader.canShowDialog()) {
                            if (result == null) {
                                Toast.makeText(owner, R.string.cash_history_annotation_load_failed,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                long time = entry.date;
                                long amount = entry.amount;
                                // The amount is formatted without its sign, which travels
                                // separately as negative; -1500 becomes the text for 1500 with
                                // negative true.
                                String formatted = AmountFormatter.format(owner, Math.abs(amount));
                                // With localDigits, digits are localized and '.' becomes U+066B,
                                // the Arabic decimal separator.
                                String shown = loader.bracketLabels
                                        ? HistoryActivity.localizeDigits(formatted).replace('.', '\u066b') : formatted;
                                boolean negative = amount < 0L;
                                // result.secondary is the annotation text and result.primary the list
                                // of items.
                                String text = (String) result.secondary;
                                List items = (List) result.primary;
                                loader.show(new HistoryRow(entry, time, shown, negative, text, items, result), null);
                            }
                        }
                    }
                    return;
                }
                case 2: {
                    CommitmentsActivity a = (CommitmentsActivity) activity;
                    int[] selected = (int[]) dialogDismissed;
                    TextView[] views = (TextView[]) errorView;
                    // Stores the option index in the shared array before updating the views.
                    selected[0] = opSeq;
                    a.updateSelection(views, opSeq);
                    return;
                }
                case 3: {
                    CommitmentsActivity a = (CommitmentsActivity) activity;
                    Context context = (Context) dialogDismissed;
                    CommitmentDeepLink link = (CommitmentDeepLink) errorView;
                    // The card and its CardListener are built on the thread running this task;
                    // only the finished card is handed to the UI thread through CardTask kind 1.
                    LoadedCommitments card = a.loadCommitments(context, link, new CardListener(a, opSeq, context));
                    a.runOnUiThread(new CardTask(a, opSeq, card, 1));
                    return;
                }
                case 4: {
                    HistoryActivity history = (HistoryActivity) activity;
                    Context context = (Context) dialogDismissed;
                    int[] outcome = (int[]) errorView;
                    // A completion from an older export, with a different exportSeq, changes
                    // nothing.
                    if (opSeq == history.exportSeq) {
                        history.exporting = false;
                        Dialog dialog = history.exportDialog;
                        if (dialog != null) {
                            try {
                                // A dismiss failure is logged, and the dialog references are still
                                // cleared.
                                dialog.dismiss();
                            } catch (Exception ex) {
                                Log.w("BalanceHistory", "export dialog dismiss failed", ex);
                            }
                            history.exportDialog = null;
                            history.exportDialogContent = null;
                            history.exportDialogStatus = null;
                        }
                        // outcome[0] of 0 means saved and any other value failed; the toast is
                        // skipped when the activity is leaving or in the background.
                        if (!history.isDestroyed() && !history.isFinishing() && history.inForeground) {
                            Toast.makeText(context,
                                    history.getString(outcome[0] == 0 ? R.string.history_export_saved
                                            : R.string.history_export_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }
                default: {
                    MainActivity main = (MainActivity) activity;
                    Uri uri = (Uri) dialogDismissed;
                    MergeStats stats = (MergeStats) errorView;
                    // Nothing is shown once MainActivity is finishing or destroyed.
                    if (!main.isFinishing() && !main.isDestroyed()) {
                        main.dismissProgress();
                        // opSeq is 0 on success and otherwise a string resource id for the error:
                        // the password error reopens the password dialog for the same uri, any
                        // other error follows the generic restore failure text.
                        if (opSeq != 0) {
                            if (opSeq == R.string.backup_error_password) {
                                if (main.canInteract()) {
                                    main.showBackupPasswordDialog(false, uri, main.getString(R.string.backup_error_password));
                                }
                            } else {
                                Toast.makeText(main,
                                        main.getString(R.string.backup_restore_failed) + "\n"
                                                + main.getString(opSeq), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            BalanceView balanceView = main.balanceView;
                            balanceView.loading = false;
                            MainActivity owner = balanceView.activity;
                            Context applicationContext = owner.getApplicationContext();
                            // After a successful restore, ActionRunnable2 kind 8 is queued on the
                            // static executor with the application context, and the saved balances
                            // are reloaded for display.
                            MainActivity.BACKGROUND_EXECUTOR.execute(new ActionRunnable2(owner, applicationContext, 8));
                            LinkedHashMap balances = new LinkedHashMap<>();
                            String status = owner.getString(R.string.status_loaded_from_saved);
                            try {
                                // An unreadable store leaves the empty map and switches the status
                                // text to the unreadable message.
                                balances = BalanceStore.loadSavedBalances(owner);
                            } catch (Exception ex) {
                                Log.w("Balance", "saved balances unreadable", ex);
                                status = owner.getString(R.string.status_sms_unreadable);
                            }
                            balanceView.setData(owner, status, balances);
                            int records = stats.restoredRecords;
                            String summary;
                            // With nothing counted, the summary is the metadata-only text if the
                            // merge set showHeader, else empty; otherwise all four counts are
                            // shown, e.g. records 0, entries 0, spacing 2, items 0 still uses the
                            // full summary because spacing, which CommitmentMerger raises once per
                            // added commitment, is positive.
                            if (records <= 0 && stats.restoredEntries <= 0 && stats.restoredItems <= 0
                                    && stats.spacing <= 0) {
                                if (stats.showHeader) {
                                    summary = main.getString(R.string.backup_restore_summary_metadata);
                                } else {
                                    summary = "";
                                }
                            } else {
                                summary = main.getString(R.string.backup_restore_summary, Integer.valueOf(records),
                                        Integer.valueOf(stats.restoredEntries), Integer.valueOf(stats.spacing),
                                        Integer.valueOf(stats.restoredItems));
                            }
                            // A cash line is appended on its own line; an import wins over a
                            // conflict when both flags are set.
                            if (stats.cashImported || stats.cashConflict) {
                                if (!summary.isEmpty()) {
                                    summary = summary.concat("\n");
                                }
                                summary = summary + main.getString(stats.cashImported
                                        ? R.string.backup_restore_cash_imported
                                        : R.string.backup_restore_cash_conflict);
                            }
                            // An empty summary falls back to the none text, so the toast always
                            // has a second line.
                            String message = summary.isEmpty()
                                    ? main.getString(R.string.backup_restore_summary_none) : summary;
                            Toast.makeText(main, main.getString(R.string.backup_restored) + "\n" + message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            }
        }
    }
