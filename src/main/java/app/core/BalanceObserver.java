/*
 * Turns content-change notifications into refresh work for one of three owners chosen by kind: 0
 * coalesces changes for HistoryActivity into one delayed task, 1 asks MainActivity's BalanceView
 * to refresh, and 2 only counts changes in SmsOnboarding's pending counter. The two onChange
 * overloads forward to each other, but each kind stops in one of them, so no loop forms.
 */
package app.core;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;

/** ContentObserver shared by HistoryActivity, MainActivity and SmsOnboarding; the kind selects the owner. */
public final class BalanceObserver extends ContentObserver {

    public final int kind;
    public final Object activity;

    public BalanceObserver(Activity activity, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.activity = activity;
    }

    public BalanceObserver(SmsOnboarding onboarding) {
        // Passes no Handler, so onChange calls are not posted through one.
        super(null);
        this.kind = 2;
        this.activity = onboarding;
    }

    @Override public void onChange(boolean selfChange) {
        if (kind == 0 || kind == 1) {
            onChange(selfChange, null);
        } else {
            ((SmsOnboarding) this.activity).pending.incrementAndGet();
        }
    }

    @Override public void onChange(boolean selfChange, Uri uri) {
        if (kind == 0) {
            final HistoryActivity h = (HistoryActivity) this.activity;
            // While refreshPending is set, further changes are dropped, so a burst schedules one
            // task 400 ms after the first.
            if (h.refreshPending) return;
            h.refreshPending = true;
            final int generation = h.refreshGeneration;
            HistoryActivity.MAIN_HANDLER.postDelayed(new DelayedRefresh(this, generation, 1), 400L);
        } else if (kind == 1) {
            final MainActivity m = (MainActivity) this.activity;
            if (m.resumed && m.balanceView != null) m.balanceView.refresh(false, false, true);
        } else {
            onChange(selfChange);
        }
    }
}
