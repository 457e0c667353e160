/*
 * Packs up to three untyped arguments with an integer kind, so one Runnable class can carry
 * several small deferred actions. run() switches on kind, casts the arguments and performs the
 * matching action. Kind 0 completes a reminder job, 1 runs three runnables in sequence, 2 toggles
 * two layouts and 3 does a one-shot scroll to a deep-link target. Kinds 4 and 6, and every other
 * value, clear copied text from the clipboard for their owner. Callers must pass arguments in the
 * order and types each kind casts to, or run() throws ClassCastException.
 */
package app.core;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.solnorel.balance.CommitmentReminderJobService;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;
import com.solnorel.balance.SenderShareActivity;


public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 to 6 falls to the default clipboard
     * branch.
     */
    public final int kind;
    /**
     * The arguments are read only by casting in run(), so their meaning depends on kind. For the
     * clipboard kinds, first is the owner, second the ClipboardManager and third the copied text.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DeferredTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }


    @Override
    public final void run() {
        int kindValue = kind;
        CharSequence sequence = null;
        int i = 0;
        Object first = this.first;
        switch (kindValue) {
            // Kind 0: first is the job service, second its JobParameters and third the
            // FutureHolder handed to completeJob.
            case 0: {
                CommitmentReminderJobService service = (CommitmentReminderJobService) first;
                JobParameters parameters = (JobParameters) second;
                FutureHolder future = (FutureHolder) third;
                service.completeJob(parameters, future, true);
                return;
            }
            case 1: {
                Runnable runnable = (Runnable) first;
                DeferredTask task = (DeferredTask) second;
                CompletionTask completion = (CompletionTask) third;
                // The order is fixed: the plain runnable, then the nested task, then the
                // completion, all on the calling thread. An exception in one stops the later ones.
                runnable.run();
                task.run();
                completion.run();
                return;
            }
            case 2: {
                View view = (LinearLayout) first;
                int[] visibility = (int[]) second;
                View otherView = (LinearLayout) third;
                // visibility[0] picks which layout shows. With 0, view shows and otherView is
                // hidden. With 1, view is hidden and otherView shows, because i is still 0, which
                // equals View.VISIBLE. Any other value hides both.
                view.setVisibility(visibility[0] == 0 ? View.VISIBLE : View.GONE);
                otherView.setVisibility(visibility[0] != 1 ? View.GONE : i);
                return;
            }
            case 3: {
                LayoutChangeListener listener = (LayoutChangeListener) first;
                CommitmentDeepLink link = (CommitmentDeepLink) second;
                View view = (View) third;
                CommitmentsActivity activity = (CommitmentsActivity) listener.callback;
                // All four checks must hold: a scroll is still pending, the pending link is the
                // very object captured here, the view is attached and the UI is ready. A newer
                // link replaces pendingLink and turns this run into a no-op.
                if (activity.scrollPending && activity.pendingLink == link && view.isAttachedToWindow()
                        && activity.isUiReady()) {
                    // Clearing the flag before scrolling means the scroll happens at most once per
                    // pending link, even if several of these tasks were posted.
                    activity.scrollPending = false;
                    // Asks the view's ancestors to bring its whole bounds on screen; true requests
                    // an immediate rather than animated scroll.
                    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                }
                return;
            }
            case 4: {
                HistoryActivity activity = (HistoryActivity) first;
                ClipboardManager manager = (ClipboardManager) second;
                String s = (String) third;
                // The owner's reference to this pending clear is dropped first, so it is cleared
                // even when the clipboard read below throws.
                activity.clipboardClearTask = null;
                // Clears the clipboard only if it still holds the copied text.
                try {
                    // The first item's text is turned into a String with String.valueOf and
                    // compared by content with the copied string. Anything copied since then is
                    // therefore left alone.
                    if (s.equals(String.valueOf(manager.hasPrimaryClip()
                            && manager.getPrimaryClip() != null
                            && manager.getPrimaryClip().getItemCount() > 0
                            ? manager.getPrimaryClip().getItemAt(0).getText() : sequence))) {
                        // clearPrimaryClip exists from API level 28; older releases have the clip
                        // replaced by an empty plain-text clip instead.
                        if (Build.VERSION.SDK_INT >= 28) {
                            manager.clearPrimaryClip();
                        } else {
                            manager.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or clearing is logged and swallowed, so this
                    // posted task does not throw.
                    Log.w("BalanceHistory", "clipboard read failed", e);
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                View view = (CheckBox) third;
                activity.lockInProgress = false;
                if (activity.currentDialog == dialog) {
                    view.setEnabled(true);
                    if (activity.canInteract()) {
                        activity.showToast(R.string.cash_dashboard_load_failed);
                    }
                }
                return;
            }
            case 6: {
                BalanceView balanceView = (BalanceView) first;
                ClipboardManager manager = (ClipboardManager) second;
                String s = (String) third;
                // Same clipboard check as kind 4, but for a BalanceView owner, logged under its
                // own tag.
                balanceView.clipboardClearTask = null;
                try {
                    if (s.equals(String.valueOf(manager.hasPrimaryClip()
                            && manager.getPrimaryClip() != null
                            && manager.getPrimaryClip().getItemCount() > 0
                            ? manager.getPrimaryClip().getItemAt(0).getText() : sequence))) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            manager.clearPrimaryClip();
                        } else {
                            manager.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                    }
                } catch (Exception e) {
                    Log.w("BalanceClip", "clipboard read failed", e);
                }
                return;
            }
            default: {
                SenderShareActivity activity = (SenderShareActivity) first;
                ClipboardManager manager = (ClipboardManager) second;
                String s = (String) third;
                // This branch also catches every unlisted kind value. Here the owner's clipboardClearTask
                // field is the reference dropped before the clipboard check.
                activity.clipboardClearTask = null;
                try {
                    if (s.equals(String.valueOf(manager.hasPrimaryClip()
                            && manager.getPrimaryClip() != null
                            && manager.getPrimaryClip().getItemCount() > 0
                            ? manager.getPrimaryClip().getItemAt(0).getText() : sequence))) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            manager.clearPrimaryClip();
                        } else {
                            manager.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                    }
                } catch (Exception e) {
                    Log.w("SenderShare", "clipboard read failed", e);
                }
                return;
            }
        }
    }
}
