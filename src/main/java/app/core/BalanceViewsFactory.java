/*
 * Fills the widget's account list: when made and on each data change it takes the visible balances from
 * BalanceWidgetService (none while the app lock is on) and builds one row per account with
 * BalanceWidgetService.createBalanceItemViews.
 */
package app.core;

import android.content.Context;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solnorel.balance.BalanceWidgetService;

import java.util.ArrayList;

public final class BalanceViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context context;
    public ArrayList rows = new ArrayList();

    public BalanceViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        rows = BalanceWidgetService.getVisibleBalances(context);
    }

    @Override
    public void onDestroy() {
        rows = new ArrayList();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return BalanceWidgetService.createBalanceItemViews(context, (AccountBalance) rows.get(position));
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
