/*
 * Handles two navigation buttons on a history page, both using the same store key. Id 0 opens at
 * the page's start with true; any other id opens at its end with false.
 */
package app.core;

import android.view.View;

import com.solnorel.balance.HistoryActivity;

public final class DayPageClickListener implements View.OnClickListener {
    public final int action;
    public final HistoryActivity activity;
    public final HistoryDay state;
    public final HistoryPage page;

    public DayPageClickListener(HistoryActivity activity, HistoryDay store, HistoryPage result, int id) {
        this.action = id;
        this.activity = activity;
        this.state = store;
        this.page = result;
    }
    @Override
    public final void onClick(View view) {
        int id = action;
        HistoryPage result = this.page;
        HistoryDay store = this.state;
        switch (id) {
            case 0:
                // getClass() has no effect on the result; it only throws NullPointerException
                // first when activity is null.
                activity.getClass();
                activity.openPage(store.store.key(), result.startCursor, true);
                return;
            default:
                activity.getClass();
                activity.openPage(store.store.key(), result.endCursor, false);
        }
    }
}
