/*
 * The home-screen widget. Each widget shows the total of the visible accounts with a mask and a
 * refresh button, and one row per account filled by BalanceWidgetService; while the app lock is on
 * it shows only the locked message, and with no saved balance the empty message. The app asks for
 * a redraw through update, which coalesces requests onto the widget executor (BackgroundTask 1).
 * The refresh button scans the inbox while the button spins (BackgroundTask 0); the mask button
 * hides or shows the amounts, redrawing its own icon first (LockVerifyTask 0) and then the widget
 * (WidgetUpdateTask).
 */
package com.solnorel.balance;

import app.core.AccountBalance;
import app.core.AccountKeys;
import app.core.BackgroundTask;
import app.core.CashLock;
import app.core.ContextHelper;
import app.core.CurrencyPrefs;
import app.core.LoadResult;
import app.core.LockVerifyTask;
import app.core.UiFactory;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BalanceWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.solnorel.balance.WIDGET_REFRESH";
    public static final String ACTION_MASK = "com.solnorel.balance.WIDGET_MASK";

    /** One thread for all widget work, so redraws, scans and mask frames never overlap. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set while a refresh (BackgroundTask 0) is queued or running; a second tap is ignored. */
    public static final AtomicBoolean updateWork = new AtomicBoolean();
    /** Set while a redraw (BackgroundTask 1) is queued; requests made meanwhile join it. */
    public static final AtomicBoolean pendingUpdate = new AtomicBoolean();
    /** While true the widgets show the refreshing status in place of the total. */
    public static volatile boolean refreshing;
    /** The widget ids of the last redraw. */
    public static volatile int[] widgetIds = new int[0];

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, buildViews(context, id));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        // With SMS access, a new or periodic update also reads the inbox (skipped when up to date).
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && updateWork.compareAndSet(false, true)) executor.execute(new BackgroundTask(context.getApplicationContext(), 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            if (updateWork.compareAndSet(false, true)) {
                executor.execute(new BackgroundTask(context.getApplicationContext(), 0));
            }
        } else if (ACTION_MASK.equals(intent.getAction())) {
            ContextHelper.prefs(context).edit().putBoolean("balances_hidden", !CashLock.isBalanceHidden(context)).apply();
            executor.execute(new LockVerifyTask(context.getApplicationContext(),
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID), goAsync(), 0));
        } else {
            super.onReceive(context, intent);
        }
    }

    /** Asks for a redraw of every widget off the calling thread. */
    public static void update(Context context) {
        if (pendingUpdate.compareAndSet(false, true)) {
            executor.execute(new BackgroundTask(context.getApplicationContext(), 1));
        }
    }

    /**
     * Redraws every widget on the main thread, as onUpdate does (a widget host in this process binds
     * the lists' BalanceWidgetService there); reloadRows also makes the lists read their rows again.
     */
    public static void updateWidgets(Context context, boolean reloadRows) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, BalanceWidgetProvider.class));
            widgetIds = ids;
            for (int id : ids) manager.updateAppWidget(id, buildViews(context, id));
            if (reloadRows && ids.length > 0) manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        });
    }

    /** The whole widget: locked, empty, or the total over the account list. */
    public static RemoteViews buildViews(Context context, int widgetId) {
        if (isLocked(context)) return BalanceWidgetService.createLockedViews(context);
        ArrayList balances = BalanceWidgetService.getVisibleBalances(context);
        if (balances.isEmpty()) return BalanceWidgetService.createEmptyViews(context, R.string.status_no_sms_found);
        context = UiFactory.wrapContext(context);
        boolean hidden = CashLock.isBalanceHidden(context);
        long total = 0;
        for (Object balance : balances) total += ((AccountBalance) balance).amount;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance);
        views.setInt(R.id.widget_root, "setLayoutDirection", context.getResources().getConfiguration().getLayoutDirection());
        views.setInt(R.id.widget_root, "setBackgroundResource", UiFactory.isDarkTheme(context) ? R.drawable.widget_bg_dark : R.drawable.widget_bg_light);
        views.setTextViewText(R.id.widget_total, refreshing ? context.getString(R.string.status_refreshing)
                : hidden ? "\u2022\u2022\u2022\u2022\u2022\u2022" : CurrencyPrefs.formatAmount(context, total));
        views.setTextColor(R.id.widget_total, UiFactory.colorOf(context, R.color.fg));
        views.setImageViewResource(R.id.widget_mask, hidden ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
        views.setOnClickPendingIntent(R.id.widget_total, openAppIntent(context));
        views.setOnClickPendingIntent(R.id.widget_mask, actionIntent(context, ACTION_MASK, widgetId));
        views.setOnClickPendingIntent(R.id.widget_refresh, actionIntent(context, ACTION_REFRESH, widgetId));
        // The data URI makes each widget's adapter intent distinct, so each gets its own factory.
        Intent adapter = new Intent(context, BalanceWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, adapter);
        return views;
    }

    /** The widget hides balances whenever the app lock is turned on. */
    public static boolean isLocked(Context context) {
        return ContextHelper.prefs(context).getBoolean("lock_enabled", false);
    }

    /** The saved balances with the cash while it is on (primary) and the excluded account keys (secondary). */
    public static LoadResult loadTotals(Context context) {
        LinkedHashMap balances = CashLock.loadSavedBalances(context);
        AccountBalance cash = AccountKeys.loadAccount(context);
        if (cash != null) balances.put(CashLock.accountKey(cash.bank, null), cash);
        return new LoadResult(balances, CashLock.readExcluded(context));
    }

    /** True when the inbox holds no message newer than the last one the balances were read from. */
    public static boolean isUpToDate(Context context) {
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.DATE}, null, null, "date DESC")) {
            return c == null || !c.moveToFirst()
                    || c.getLong(0) <= ContextHelper.prefs(context).getLong("last_sms_date", 0L);
        }
    }

    public static PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent actionIntent(Context context, String action, int widgetId) {
        Intent intent = new Intent(context, BalanceWidgetProvider.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Twelve frames of the refresh icon, each turned 30 degrees further. */
    public static Bitmap[] loadRefreshFrames(Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_refresh);
        Bitmap[] frames = new Bitmap[12];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frames[i]);
            canvas.rotate(i * 30f, icon.getWidth() / 2f, icon.getHeight() / 2f);
            canvas.drawBitmap(icon, 0f, 0f, null);
        }
        return frames;
    }

    /** Shows one frame on every widget's refresh button; false when no widget shows the button. */
    public static boolean showRefreshFrame(Context context, Bitmap frame) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BalanceWidgetProvider.class));
        if (ids.length == 0 || BalanceWidgetService.getVisibleBalances(context).isEmpty()) return false;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance);
        views.setImageViewBitmap(R.id.widget_refresh, frame);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(ids, views);
        return true;
    }

    /** Turns one widget's mask button to the current hidden state before its full redraw. */
    public static void drawMaskFrame(Context context, int widgetId) {
        if (isLocked(context)) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance);
        views.setImageViewResource(R.id.widget_mask, CashLock.isBalanceHidden(context) ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }
}
