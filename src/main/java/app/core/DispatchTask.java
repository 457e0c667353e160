/*
 * Runnable that picks one of six actions by kind and casts target to the type that action needs.
 * The kind and the target must match, or the cast throws ClassCastException.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.view.View;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.SenderShareActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 and the default both refresh a panel: kind 0 on AboutActivity, the default on
            // SenderShareActivity.
            case 0:
                ((AboutActivity) target).panel.reset();
                break;
            case 1:
                ((BroadcastReceiver.PendingResult) target).finish();
                break;
            case 2: {
                Runnable task = (Runnable) target;
                // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND. It is set on the current
                // thread before the wrapped task runs and is not restored afterward.
                android.os.Process.setThreadPriority(10);
                task.run();
                break;
            }
            case 3: {
                PullToRefreshLayout layout = (PullToRefreshLayout) target;
                // The spinner is hidden only when the layout is not armed; an armed layout keeps
                // it visible.
                if (!layout.armed) {
                    layout.spinner.setVisibility(View.GONE);
                }
                break;
            }
            case 4: {
                SmsOnboarding onboarding = (SmsOnboarding) target;
                // The prepared snapshot, then the history probe; finish(false) comes only after both,
                // so the SMS watch is torn down here when a refresh already closed the session.
                onboarding.loadTask.run();
                onboarding.probeTask.run();
                onboarding.finish(false);
                break;
            }
            default:
                ((SenderShareActivity) target).lockView.reset();
        }
    }
}
