/*
 * Redraws one home-screen widget on the widget executor. Mode 0, queued after a mask frame
 * (LockVerifyTask 0), rebuilds the widget's views and makes its list read its rows again, so the
 * amounts follow the new mask state.
 */
package app.core;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.R;

public final class WidgetUpdateTask implements Runnable {
    public final int widgetId;
    public final Context context;
    public final int mode;

    public WidgetUpdateTask(int widgetId, Context context, int mode) {
        this.widgetId = widgetId;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widgetId, BalanceWidgetProvider.buildViews(context, widgetId));
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
    }
}
