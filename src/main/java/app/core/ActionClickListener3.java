/*
 * Handles two navigation buttons on a history page, both using the same store key. Id 0 opens at
 * the page's start with true; any other id opens at its end with false.
 */
package app.core;

import android.os.Handler;
import android.view.View;

import com.solnorel.balance.HistoryActivity;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int action;
    public final HistoryActivity activity;
    public final BalanceState2 state;
    public final HistoryPage page;

    public ActionClickListener3(HistoryActivity activity, BalanceState2 store, HistoryPage result, int id) {
        this.action = id;
        this.activity = activity;
        this.state = store;
        this.page = result;
    }
    @Override
    public final void onClick(View view) {
        int id = action;
        HistoryPage result = this.page;
        BalanceState2 store = this.state;
        HistoryActivity activity = this.activity;
        switch (id) {
            case 0:
                Handler handler = HistoryActivity.MAIN_HANDLER;
                // getClass() has no effect on the result; it only throws NullPointerException
                // first when activity is null.
                activity.getClass();
                activity.openPage(store.store.key(), result.startCursor, true);
                return;
            default:
                Handler handler2 = HistoryActivity.MAIN_HANDLER;
                activity.getClass();
                activity.openPage(store.store.key(), result.endCursor, false);
        }
    }
}
