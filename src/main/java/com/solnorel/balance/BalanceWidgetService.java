/*
 * Builds the RemoteViews for a home-screen balance list widget and gives Android a factory that
 * fills the list. createBalanceItemViews renders one account row, createLockedViews and
 * createEmptyViews render whole-widget states, and getVisibleBalances supplies the ordered rows.
 * Every builder first wraps the context through UiFactory, so strings, colours and layout
 * direction all come from that wrapped context. Every view sends clicks to
 * BalanceWidgetProvider.openAppIntent. The hidden flag from BalanceStore masks amounts and account
 * numbers, and the stale check adds a day count to the account line.
 */
package com.solnorel.balance;

import app.core.AccountBalance;
import app.core.AmountFormatter;
import app.core.BalanceStore;
import app.core.BalanceViewsFactory;
import app.core.BankIconResolver;
import app.core.CurrencyPrefs;
import app.core.LoadResult;
import app.core.UiFactory;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class BalanceWidgetService extends RemoteViewsService {

    /**
     * Joins the localized account label, a space and the account, after first reformatting the
     * number through HistoryActivity when UiFactory says to; with formatting off, "1234" gives the
     * label followed by " 1234".
     */
    public static String formatAccountLabel(Context ctx, String account) {
        if (UiFactory.isPersian(ctx)) {
            account = HistoryActivity.formatAccountNumber(account);
        }
        return ctx.getString(R.string.account_label) + " " + account;
    }

    public static RemoteViews createBalanceItemViews(Context context, AccountBalance item) {
        // Rebinding context means every later resource lookup, including layout direction and the
        // hidden and stale checks, uses the wrapped context rather than the caller's.
        context = UiFactory.wrapContext(context);
        int direction = context.getResources().getConfiguration().getLayoutDirection();
        boolean hidden = BalanceStore.isBalanceHidden(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance_item);
        // Direction is set on the row root at run time so that right-to-left locales mirror the
        // remotely inflated row.
        views.setInt(R.id.widget_item_root, "setLayoutDirection", direction);
        String bankName = item.bank;
        long amount = item.amount;
        String account = item.account;
        long lastConfirmedAt = item.timestamp;

        views.setTextViewText(R.id.bank_name, AmountFormatter.bankDisplayName(context, bankName));

        // Six bullet characters replace both the amount and the account number while balances are
        // hidden.
        String maskedAmount = "\u2022\u2022\u2022\u2022\u2022\u2022";
        String currencyName;
        if (hidden) {
            currencyName = maskedAmount;
        } else {
            // Only a bank named exactly "Cash" goes through the BigInteger cash formatter; every
            // other bank uses the long-based formatAmount.
            if ("Cash".equals(bankName)) {
                currencyName = CurrencyPrefs.formatAmount(context, BigInteger.valueOf(amount));
            } else {
                currencyName = CurrencyPrefs.formatAmount(context, amount);
            }
        }
        views.setTextViewText(R.id.bank_amount, currencyName);

        views.setTextColor(R.id.bank_name, UiFactory.colorOf(context, R.color.bank_name));
        views.setTextColor(R.id.bank_account, UiFactory.colorOf(context, R.color.muted));
        views.setTextColor(R.id.bank_amount, UiFactory.colorOf(context, R.color.muted));

        // Stale state is computed once from staleSince and drives the second line in both the
        // hidden and the visible branches.
        boolean isStale = BalanceStore.isStale(context, lastConfirmedAt);
        // While hidden, the real account number is never shown: with an account the line reads the
        // mask, plus " · " and the day text if stale; without an account it shows only the day
        // text; with neither it is removed.
        if (hidden) {
            String staleInfo = null;
            if (isStale) {
                // The day count is passed twice, once to choose the plural form and once as the
                // format argument.
                staleInfo = context.getResources().getQuantityString(R.plurals.stale_days, BalanceStore.staleDays(context, lastConfirmedAt), BalanceStore.staleDays(context, lastConfirmedAt));
            }
            if (account != null) {
                String accountLineContent =
                        (staleInfo != null)
                                ? maskedAmount + " \u00b7 " + staleInfo
                                : maskedAmount;
                views.setTextViewText(R.id.bank_account, accountLineContent);
                views.setViewVisibility(R.id.bank_account, android.view.View.VISIBLE);
            } else if (staleInfo != null) {
                views.setTextViewText(R.id.bank_account, staleInfo);
                views.setViewVisibility(R.id.bank_account, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.bank_account, android.view.View.GONE);
            }
        } else {
            // Visible cases: stale with an account gives "label account · days", stale without an
            // account gives only the days, fresh with an account gives only the label, and fresh
            // without one removes the line.
            if (isStale) {
                int days = BalanceStore.staleDays(context, lastConfirmedAt);
                String staleText = context.getResources().getQuantityString(R.plurals.stale_days, days, days);
                if (account != null) {
                    views.setTextViewText(R.id.bank_account, formatAccountLabel(context, account) + " \u00b7 " + staleText);
                } else {
                    views.setTextViewText(R.id.bank_account, staleText);
                }
                views.setViewVisibility(R.id.bank_account, android.view.View.VISIBLE);
            } else if (account != null) {
                views.setTextViewText(R.id.bank_account, formatAccountLabel(context, account));
                views.setViewVisibility(R.id.bank_account, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.bank_account, android.view.View.GONE);
            }
        }

        // An icon id of 0 means BankIconResolver has no icon for this bank, so the image view is
        // hidden rather than given a resource.
        int iconRes = BankIconResolver.resolve(bankName);
        views.setViewVisibility(R.id.bank_icon, iconRes != 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (iconRes != 0) views.setImageViewResource(R.id.bank_icon, iconRes);

        views.setOnClickPendingIntent(R.id.widget_item_root, BalanceWidgetProvider.openAppIntent(context));

        return views;
    }

    /**
     * Whole-widget view for the locked state; its background drawable follows
     * UiFactory.isDarkTheme, and a tap opens the app.
     */
    public static RemoteViews createLockedViews(Context context) {
        context = UiFactory.wrapContext(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance_locked);

        views.setInt(R.id.widget_root,               "setLayoutDirection",    context.getResources().getConfiguration().getLayoutDirection());
        views.setInt(R.id.widget_root,               "setBackgroundResource", UiFactory.isDarkTheme(context) ? R.drawable.widget_bg_dark : R.drawable.widget_bg_light);
        views.setTextColor(R.id.widget_locked_msg, UiFactory.colorOf(context, R.color.muted));
        views.setOnClickPendingIntent(R.id.widget_root, BalanceWidgetProvider.openAppIntent(context));

        return views;
    }

    /**
     * errorResId must be a string resource id; it is resolved through the wrapped context, so the
     * message follows the same locale as the other views.
     */
    public static RemoteViews createEmptyViews(Context context, int errorResId) {
        context = UiFactory.wrapContext(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance_empty);

        views.setInt(R.id.widget_empty, "setLayoutDirection", context.getResources().getConfiguration().getLayoutDirection());
        views.setTextColor(R.id.widget_empty, UiFactory.colorOf(context, R.color.empty));
        views.setTextViewText(R.id.widget_empty, context.getString(errorResId));
        views.setViewVisibility(R.id.widget_empty, android.view.View.VISIBLE);
        views.setOnClickPendingIntent(R.id.widget_empty, BalanceWidgetProvider.openAppIntent(context));

        return views;
    }

    /**
     * Returns an empty list as soon as the provider reports the widget locked, before any data is
     * loaded; otherwise it returns the non-excluded balances from loadTotals, ordered by the
     * sort_mode preference, which defaults to 1 when unset.
     */
    public static ArrayList getVisibleBalances(Context context) {
        if (BalanceWidgetProvider.isLocked(context)) return new ArrayList();

        context = UiFactory.wrapContext(context);
        LoadResult totalsAccumulator = BalanceWidgetProvider.loadTotals(context);
        // The accumulator field holds the set of excluded account keys and the host field holds
        // the aggregated balances by insertion order.
        HashSet excludedKeys = (HashSet) totalsAccumulator.secondary;
        ArrayList visibleBalances = new ArrayList();

        LinkedHashMap aggregated = (LinkedHashMap) totalsAccumulator.primary;
        int sortMode = context.getSharedPreferences("balance_preferences", 0).getInt("sort_mode", 1);

        ArrayList nonExcludedBalances = new ArrayList();
        ArrayList excludedBalances = new ArrayList();
        // Each balance is classified by BalanceStore.accountKey(bankName, account), the same key
        // form that is stored in the excluded set and checked again below.
        for (AccountBalance balance : (Collection<AccountBalance>) aggregated.values()) {
            String key = BalanceStore.accountKey(balance.bank, balance.account);
            if (BalanceStore.isExcluded(excludedKeys, key)) {
                excludedBalances.add(balance);
            } else {
                nonExcludedBalances.add(balance);
            }
        }

        // Both groups are sorted with the same mode, and then the excluded group is appended after
        // the non-excluded one.
        BalanceStore.sortRecords(nonExcludedBalances, sortMode);
        BalanceStore.sortRecords(excludedBalances, sortMode);

        nonExcludedBalances.addAll(excludedBalances);

        // Only balances whose key is not excluded are shown in the widget
        for (Object entry : nonExcludedBalances) {
            AccountBalance balance = (AccountBalance) entry;
            String key = BalanceStore.accountKey(balance.bank, balance.account);
            if (!BalanceStore.isExcluded(excludedKeys, key)) {
                visibleBalances.add(balance);
            }
        }
        return visibleBalances;
    }

    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new BalanceViewsFactory is built for each request and receives the application context
        // rather than the service instance.
        return new BalanceViewsFactory(getApplicationContext());
    }
}
