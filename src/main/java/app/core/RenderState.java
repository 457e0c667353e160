/*
 * Builds and refreshes the main dashboard screen. The constructor creates the fixed parts once:
 * the header with the mask, refresh and lock buttons, a scrolling content column wrapped in a
 * pull-to-refresh overlay, and a footer dock. updateContent is then called repeatedly on the main
 * thread. It reads the activity's balanceView model into a flat snapshot list and compares it with
 * the previous one. It rebuilds the whole content column only when the snapshot differs. Otherwise
 * it patches the status line in place and rebinds just the commitments card when its own smaller
 * snapshot changes. bindCommitments, buildRemainingColumn, buildStaleBadge and styleToggleButton
 * are helpers for that rebuild.
 */
package app.core;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The view objects created in the constructor, such as the header buttons, contentLayout and
 * loadingOverlay, live as long as this screen. Everything inside contentLayout is discarded and
 * recreated on each full rebuild.
 */
public final class RenderState extends FrameLayout {

    /**
     * This is the source of the balanceView model, strings, drawables and preferences.
     * updateContent does nothing while activity.balanceView is null.
     */
    public final MainActivity activity;

    /**
     * The header buttons are created without final styling. Their icon and background are set by
     * styleToggleButton on the first updateContent pass, and maskButton starts with no icon at all
     * until then.
     */
    public final ImageButton maskButton;
    public final ImageButton refreshButton;
    public final ImageButton lockButton;

    /**
     * Holds the mask state most recently applied to maskButton, so the icon is only restyled when
     * balanceView.balancesHidden actually changes.
     */
    public boolean balanceMasked;

    /**
     * Holds the lock preference most recently applied to lockButton. updateContent compares it
     * with the stored "lock_enabled" value and restyles only on a change.
     */
    public boolean lockEnabled;
    /**
     * Set in the constructor and set again at the start of every updateContent, so a direction
     * change between updates is seen by the rebuild (for example the commitments arrow and the
     * stacked total gravity).
     */
    public boolean rtl;
    /**
     * Children are added in a fixed order on each full rebuild: overview label, total card,
     * commitments card (if any), permission notice (if any), cash card (if any), bank section
     * header, then the bank list. bindCommitments relies on the commitments card sitting at index
     * 2.
     */
    public final LinearLayout contentLayout;
    /**
     * Holds the scroll view and owns the refresh indicator. updateContent drives the indicator's
     * visibility through its armed, dragStart and resetTask fields.
     */
    public final PullToRefreshLayout loadingOverlay;

    // Snapshot of everything the dashboard depends on; a full rebuild only happens when it changes.
    public ArrayList cachedState;
    /**
     * Assigned on every full rebuild. When the snapshot is unchanged, updateContent updates this
     * view's text directly instead of rebuilding, so it must refer to the view currently in the
     * total card.
     */
    public TextView summaryView;
    /**
     * The card view added by the last bindCommitments call. It is null when no card was built, and
     * it is used to remove the old card before a partial rebind.
     */
    public LinearLayout commitmentsCard;
    /**
     * The commitments snapshot the current card was built from. It is null when SMS is not
     * readable, and no card is shown in that case.
     */
    public List commitmentItems;

    /**
     * Scales a TextView's text between targetSizeSp and minSizeSp through TextAutoSizeTask. The
     * work needs a measured width, so it waits for layout if the view has none yet.
     */
    public static void fitTextOnLayout(TextView target, float targetSizeSp, float minSizeSp) {
        TextAutoSizeTask fit = new TextAutoSizeTask(target, targetSizeSp, minSizeSp);
        // A width of 0 means the view has not been laid out. In that case the task is run from a
        // layout-change listener instead of immediately.
        if (target.getWidth() > 0) fit.run();
        else target.addOnLayoutChangeListener(new LayoutChangeListener(target, fit));
    }

    /**
     * Builds the static shell: the header row, the scrollable content area filling the leftover
     * height, and the footer dock. The content area stays empty until the first updateContent call
     * fills it.
     */
    public RenderState(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
        setId(R.id.dashboard_screen);
        // The direction is read from the configuration, and explicit layout and text directions
        // are set on the header views below, so the header follows the locale even where a child
        // would otherwise resolve its own direction.
        rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        setBackgroundColor(ContextHelper.colorOf(context, R.color.expressive_surface));
        setFocusable(true);
        setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 5));

        LinearLayout root = ContextHelper.verticalLayout(context);
        // The padding is 20dp horizontally, 12dp at the top and 10dp at the bottom, converted
        // through ContextHelper.dp for the current density.
        root.setPadding(ContextHelper.dp(context, 20), ContextHelper.dp(context, 12), ContextHelper.dp(context, 20), ContextHelper.dp(context, 10));
        addView(root, new LayoutParams(-1, -1));

        // A font scale of 1.3 or more stacks the header. The title block sits on its own row and
        // the three buttons move to a second row, instead of sharing one horizontal row with the
        // text.
        boolean maxFont = getResources().getConfiguration().fontScale >= 1.3f;
        // In the stacked case header is vertical. In the normal case it is horizontal and the
        // buttons are added straight into it.
        LinearLayout header = maxFont ? ContextHelper.verticalLayout(context) : ContextHelper.horizontalLayout(context);
        LinearLayout headerText = ContextHelper.verticalLayout(context);
        TextView title = ContextHelper.titleText(context, activity.getString(R.string.app_name), 27);
        TextView subtitle = ContextHelper.bodyText(context, activity.getString(R.string.subtitle_offline_bank_balances), 13, ContextHelper.colorOf(context, R.color.muted));
        header.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        headerText.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        headerText.setGravity(Gravity.START);
        title.setGravity(Gravity.START);
        subtitle.setGravity(Gravity.START);
        title.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        title.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        subtitle.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        subtitle.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        subtitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        headerText.addView(title, new LinearLayout.LayoutParams(-1, -2));
        headerText.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        // The text block takes width 0 with weight 1 in the horizontal header, so it absorbs the
        // space left by the three fixed 48dp buttons. In the stacked header it uses plain margin
        // parameters instead.
        header.addView(headerText, maxFont ? ContextHelper.marginParams(context, 0, 0) :
                new LinearLayout.LayoutParams(0, -2, 1));
        // No drawable is passed here. The first updateContent call always restyles maskButton
        // because full is true, which gives it the visibility icon that matches the mask state.
        maskButton = ContextHelper.iconButton(context, null, activity.getString(R.string.dashboard_mask_action));
        refreshButton = ContextHelper.iconButton(context, activity.getDrawable(R.drawable.ic_refresh), activity.getString(R.string.dashboard_refresh));
        lockButton = ContextHelper.iconButton(context, activity.getDrawable(R.drawable.ic_lock), activity.getString(R.string.dashboard_lock_action));
        maskButton.setId(R.id.dashboard_mask_button);
        refreshButton.setId(R.id.dashboard_refresh_button);
        lockButton.setId(R.id.dashboard_lock_button);
        // buttons is either a new horizontal row (stacked header) or the header itself, so the
        // addView calls below work the same in both layouts.
        LinearLayout buttons = maxFont ? ContextHelper.horizontalLayout(context) : header;
        if (maxFont) {
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttons.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        }
        // Each button is a fixed 48dp square, with a 6dp start margin before the refresh and lock
        // buttons.
        buttons.addView(maskButton, new LinearLayout.LayoutParams(ContextHelper.dp(context, 48), ContextHelper.dp(context, 48)));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(ContextHelper.dp(context, 48), ContextHelper.dp(context, 48));
        refreshParams.setMarginStart(ContextHelper.dp(context, 6));
        buttons.addView(refreshButton, refreshParams);
        LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(ContextHelper.dp(context, 48), ContextHelper.dp(context, 48));
        lockParams.setMarginStart(ContextHelper.dp(context, 6));
        buttons.addView(lockButton, lockParams);
        // The separate button row is only attached when it is not the header itself, which avoids
        // adding a view into itself.
        if (maxFont) header.addView(buttons, ContextHelper.marginParams(context, 8, 0));
        root.addView(header, ContextHelper.marginParams(context, 0, 12));
        maskButton.setOnClickListener(new ActionClickListener(this, 7));
        maskButton.setOnLongClickListener(new LongClickActions(this, 1));
        refreshButton.setOnClickListener(new ActionClickListener(this, 8));
        lockButton.setOnClickListener(new ActionClickListener(this, 9));
        lockButton.setOnLongClickListener(new LongClickActions(this, 2));
        // The 24dp bottom padding keeps the last bank card from ending flush against the dock when
        // the list is scrolled to the end.
        contentLayout = ContextHelper.verticalLayout(context);
        contentLayout.setPadding(0, 0, 0, ContextHelper.dp(context, 24));

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches contentLayout to at least the visible height. With clipToPadding
        // off, children can draw through the padding while scrolling.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(contentLayout, new LayoutParams(-1, -2));

        // The scroll view is not added to root directly. It is passed to the overlay, and root
        // holds only the overlay.
        loadingOverlay = new PullToRefreshLayout(this, context, scrollView);
        // A height of 0 with weight 1 makes the overlay take all vertical space left between the
        // header and the dock.
        root.addView(loadingOverlay, new LinearLayout.LayoutParams(-1, 0, 1));

        // The footer dock is a pill-shaped row with corner radius 50 and 4dp inner padding.
        // addFooterButton gives each item weight 1, so the four items share the width equally.
        LinearLayout dock = ContextHelper.horizontalLayout(context);
        dock.setId(R.id.dashboard_action_dock);
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(ContextHelper.dp(context, 4), ContextHelper.dp(context, 4), ContextHelper.dp(context, 4), ContextHelper.dp(context, 4));
        dock.setBackground(ContextHelper.roundedRect(context,
                ContextHelper.colorOf(context, R.color.expressive_surface_container_high), 50));
        // Each footer item uses the same string for its visible text and its content description.
        addFooterButton(dock, activity.getString(R.string.footer_report),
                activity.getString(R.string.footer_report),
                new MenuActionTask(this, 0));
        addFooterButton(dock, activity.getString(R.string.footer_data),
                activity.getString(R.string.footer_data),
                new LockTask(activity, 9));
        addFooterButton(dock, activity.getString(R.string.footer_display),
                activity.getString(R.string.footer_display),
                new LockTask(activity, 10));
        addFooterButton(dock, activity.getString(R.string.footer_about),
                activity.getString(R.string.footer_about),
                new MenuActionTask(this, 1));
        // The dock is added last so it sits below the weighted overlay, with a 10dp top margin.
        root.addView(dock, ContextHelper.marginParams(context, 10, 0));
    }

    /**
     * Appends the load-failed message and a retry text button to a commitments card, using the
     * card's foreground color. bindCommitments calls it in two places depending on staleness.
     */
    public final void addCommitmentsError(LinearLayout card, int foreground) {
        MainActivity a = activity;
        card.addView(ContextHelper.bodyText(getContext(), a.getString(R.string.commitments_load_failed), 13, foreground),
                ContextHelper.marginParams(getContext(), 8, 0));
        TextView retry = ContextHelper.textButton(getContext(),
                a.getString(R.string.commitments_retry), false);
        retry.setOnClickListener(new ActionClickListener(this, 6));
        card.addView(retry, ContextHelper.marginParams(getContext(), 6, 0));
    }

    /**
     * Builds the commitments card from the current balanceView flags and records items as the
     * snapshot it was built from. A null items value means no card at all. The card is inserted at
     * index 2 of contentLayout, right after the overview label and the total card.
     */
    public final void bindCommitments(List items) {
        // The snapshot is stored even when it is null, so a later comparison in updateContent sees
        // "no card" as the last bound state.
        commitmentItems = items;
        LinearLayout card = null;

        if (items != null) {
            int onPrimary = ContextHelper.colorOf(getContext(), R.color.expressive_on_primary_container);
            card = ContextHelper.roundedCard(this,
                    ContextHelper.colorOf(getContext(), R.color.expressive_primary_container), 28, 18);
            card.setId(R.id.dashboard_commitments_card);

            LinearLayout header = ContextHelper.horizontalLayout(getContext());
            MainActivity a = activity;
            // The card title embeds today's month name and day, which is why formatToday is also
            // part of the commitments snapshot in updateContent.
            String month = formatToday();
            TextView headerTitle = ContextHelper.titleText(getContext(),
                    a.getString(R.string.commitments_card_title, month),
                    16);
            headerTitle.setTextColor(onPrimary);
            header.addView(headerTitle, new LinearLayout.LayoutParams(0, -2, 1));
            // The arrow points in the reading direction. It shows "←" under RTL and "→" otherwise.
            String arrow = rtl ? "←" : "→";
            TextView chevron = ContextHelper.bodyText(getContext(), arrow, 22, onPrimary);
            chevron.setGravity(Gravity.CENTER);
            HistoryViews.addSized(48, 48, header, chevron);
            card.addView(header);

            // The body is chosen in this order: loading, load error, empty, totals. If the summary
            // is not ready yet, a load is requested and a loading line is shown; a later
            // updateContent rebinds the card once the flags change.
            if (!activity.balanceView.commitmentsReady) {
                activity.balanceView.requestCommitmentSummary();
                card.addView(ContextHelper.bodyText(getContext(),
                        activity.getString(R.string.commitments_loading), 13, onPrimary),
                        ContextHelper.marginParams(getContext(), 8, 0));
            } else if (activity.balanceView.commitmentsRequestedEmpty && !activity.balanceView.commitmentsStale) {
                // The error replaces the body only when the request came back empty and nothing
                // stale is available to show.
                addCommitmentsError(card, onPrimary);
            } else if (!activity.balanceView.hasCommitments) {
                // With no commitments, two lines are shown: the empty message at 13sp and a call
                // to action at 12sp.
                card.addView(ContextHelper.bodyText(getContext(),
                        activity.getString(R.string.commitments_card_empty), 13, onPrimary),
                        ContextHelper.marginParams(getContext(), 8, 0));
                card.addView(ContextHelper.bodyText(getContext(),
                        activity.getString(R.string.commitments_card_empty_action), 12, onPrimary),
                        ContextHelper.marginParams(getContext(), 4, 0));
            } else {
                // The payable and receivable columns each take weight 1 and split the row evenly.
                LinearLayout totalsRow = ContextHelper.horizontalLayout(getContext());
                // totals.secondary feeds the payable column and totals.primary feeds the receivable
                // column. Both are cast to BigInteger, and buildRemainingColumn calls abs() on
                // them, so both must be non-null when hasCommitments is true.
                LoadResult totals = activity.balanceView.commitmentTotals;
                totalsRow.addView(buildRemainingColumn(
                        R.string.commitments_remaining_payable,
                        (BigInteger) totals.secondary, R.color.negative, onPrimary),
                        new LinearLayout.LayoutParams(0, -2, 1));
                totalsRow.addView(buildRemainingColumn(
                        R.string.commitments_remaining_receivable,
                        (BigInteger) totals.primary, R.color.accent, onPrimary),
                        new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(totalsRow, ContextHelper.marginParams(getContext(), 12, 0));
            }
            // This second check adds the error after whatever body was shown. For example, with
            // ready, requestedEmpty and stale all true, and hasCommitments also true, the card
            // shows the totals row followed by the retry row.
            if (activity.balanceView.commitmentsRequestedEmpty && activity.balanceView.commitmentsStale) {
                addCommitmentsError(card, onPrimary);
            }

            // The whole card is one click target with its own content description. Screen readers
            // treat it as a single action rather than reading each line separately.
            card.setClickable(true);
            card.setFocusable(true);
            card.setContentDescription(activity.getString(R.string.dashboard_open_commitments));
            card.setOnClickListener(new ActionClickListener(this, 0));
        }

        // The field is updated even when card is null, so updateContent never tries to remove a
        // stale card reference.
        commitmentsCard = card;
        if (card != null) {
            LinearLayout.LayoutParams params =
                    ContextHelper.marginParams(getContext(), 0, 14);
            // Index 2 assumes the label and total card are already in contentLayout. In a full
            // rebuild they are added just before this call. In a partial rebind the old card is
            // removed first, so the new one returns to the same position.
            contentLayout.addView(card, 2, params);
        }
    }

    /**
     * Adds one equal-width, pill-shaped, rippled text item to the dock. The action is wrapped in a
     * DelayedClickListener rather than attached directly.
     */
    public final void addFooterButton(LinearLayout parent, String text, String description, Runnable action) {
        MainActivity context = activity;
        TextView button = ContextHelper.bodyText(context, text, 12,
                ContextHelper.colorOf(context, R.color.expressive_on_surface_variant));
        button.setGravity(Gravity.CENTER);
        // At a font scale of 1.3 or more the label drops to 10sp, becomes single-line with an end
        // ellipsis, and auto-fits down to 8sp, so four items still fit in one row.
        if (getResources().getConfiguration().fontScale >= 1.3f) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            button.setSingleLine(true);
            button.setEllipsize(android.text.TextUtils.TruncateAt.END);
            fitTextOnLayout(button, 10, 8);
        }
        button.setContentDescription(description);
        // A 48dp minimum height keeps the item a full-size touch target even when the text is
        // shrunk.
        button.setMinHeight(ContextHelper.dp(context, 48));
        button.setPadding(ContextHelper.dp(context, 8), 0, ContextHelper.dp(context, 8), 0);
        button.setClickable(true);
        button.setFocusable(true);
        android.graphics.drawable.GradientDrawable shape =
                ContextHelper.roundedRect(context,
                        ContextHelper.colorOf(context, R.color.expressive_surface_container_high), 50);
        button.setBackground(ContextHelper.pressableBackground(context, shape));
        button.setOnClickListener(new DelayedClickListener(3, action));
        parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Returns today's month name followed by the day number. The calendar system and digit script
     * come from the user's preferences.
     */
    public final String formatToday() {
        MainActivity ctx = activity;
        boolean jalali = ContextHelper.useJalali(ctx);
        boolean local = ContextHelper.isPersian(ctx);
        // The current time is converted into date parts in the chosen calendar. This method reads
        // d[2] as the day and d[1] as the month.
        int[] d = CalendarConverter.toDateParts(
                System.currentTimeMillis(),
                jalali ? CalendarType.JALALI : CalendarType.GREGORIAN);
        String dayStr = local ? HistoryActivity.localizeDigits(String.valueOf(d[2]))
                : String.valueOf(d[2]);
        // Only the day number goes through localizeDigits here. The month name is localized by
        // JalaliDate.monthName using the same local flag.
        return JalaliDate.monthName(d[1], jalali, local) + " " + dayStr;
    }

    /**
     * Builds a label above an amount for one commitments total. The amount is shown as its
     * absolute value in the color given by colorRes, so the direction is carried by the label and
     * color rather than by a sign.
     */
    public final LinearLayout buildRemainingColumn(int labelRes, BigInteger amount,
                                                   int colorRes, int labelColor) {
        LinearLayout column = ContextHelper.verticalLayout(getContext());
        MainActivity a = activity;
        column.addView(ContextHelper.bodyText(getContext(), a.getString(labelRes), 11, labelColor));
        // While balances are hidden, six bullets replace the amount and the formatter is never
        // called.
        String shown = activity.balanceView.balancesHidden ? "••••••"
                : CommitmentsActivity.formatCommitment(a,
                ContextHelper.isPersian(a), amount.abs());
        TextView amountView = ContextHelper.titleText(getContext(), shown, 19);
        amountView.setTextColor(ContextHelper.colorOf(getContext(), colorRes));
        column.addView(amountView, ContextHelper.marginParams(getContext(), 4, 0));
        return column;
    }

    /**
     * Brings the dashboard in line with the current model. It updates the header buttons and the
     * refresh indicator every time. It rebuilds the content column only when the snapshot changes;
     * otherwise it only updates the status line and, if needed, the commitments card.
     */
    public final void updateContent() {
        // View changes must run on the main thread, so a call from another thread posts a
        // MenuActionTask to this view and returns without touching any views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new MenuActionTask(this, 3));
            return;
        }

        // Nothing is updated, including buttons and snapshot, while there is no model or while the
        // activity reports refreshing.
        if (activity.balanceView == null || activity.refreshing) return;

        rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // A null snapshot means nothing has been built yet. This forces the button styling below
        // and guarantees the snapshot comparison fails, so a full build happens.
        boolean full = (cachedState == null);

        // The mask icon switches between the visibility and visibility-off drawables and is filled
        // as active while balances are hidden.
        if (full || balanceMasked != activity.balanceView.balancesHidden) {
            balanceMasked = activity.balanceView.balancesHidden;
            styleToggleButton(maskButton, balanceMasked ? R.drawable.ic_visibility_off : R.drawable.ic_visibility, balanceMasked);
        }
        // The refresh button never shows an active state, so it only needs styling once, on the
        // first pass.
        if (full) styleToggleButton(refreshButton, R.drawable.ic_refresh, false);
        // The lock state is read from preferences, defaulting to false when "lock_enabled" has
        // never been written.
        boolean newLock = LockManager.prefs(activity).getBoolean("lock_enabled", false);
        if (full || lockEnabled != newLock) {
            lockEnabled = newLock;
            styleToggleButton(lockButton, R.drawable.ic_lock, lockEnabled);
        }

        // Once shown, the refresh indicator stays visible for at least 400 ms.
        boolean refreshInProgress = activity.balanceView.loading;
        PullToRefreshLayout overlay = loadingOverlay;
        View indicator = overlay.spinner;
        Runnable hideIndicator = overlay.resetTask;
        // Any pending delayed hide is cancelled first, so an earlier scheduled hide cannot remove
        // an indicator that a new refresh has just shown.
        overlay.removeCallbacks(hideIndicator);
        if (refreshInProgress) {
            // dragStart is only set when the indicator goes from hidden to shown. Repeated
            // calls during the same refresh keep the original deadline instead of pushing it
            // later.
            if (!overlay.armed) {
                overlay.dragStart = SystemClock.uptimeMillis() + 400L;
            }
            overlay.armed = true;
            indicator.setVisibility(View.VISIBLE);
        } else {
            overlay.armed = false;
            // The hide is delayed by whatever is left of the 400 ms. For example, shown at uptime
            // 1000 gives dragStart 1400; if the refresh ends at 1150, the hide is posted 250
            // ms later; if it ends at 1500, remaining is -100 and the indicator hides at once.
            long remaining = overlay.dragStart - SystemClock.uptimeMillis();
            if (remaining > 0L) {
                overlay.postDelayed(hideIndicator, remaining);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }

        // The snapshot is a flat list of every value the full rebuild reads. List.equals compares
        // it element by element, so any change in a value, or in the order values are added,
        // triggers a rebuild.
        ArrayList newState = new ArrayList();
        final boolean noAccounts = activity.balanceView.visibleAccounts.isEmpty();
        // The status line is included only when there are no accounts, because then it drives the
        // empty-state card. Otherwise it is patched in place through summaryView. The excluded
        // keys are copied into a new HashSet, so later edits to the live set cannot alter this
        // snapshot, and set equality ignores order.
        java.util.Collections.addAll(newState, activity.balanceView.balancesHidden,
                noAccounts ? activity.balanceView.statusLine() : null,
                activity.balanceView.totalBalance, activity.balanceView.isEmptyState(),
                activity.balanceView.sortMode, activity.balanceView.noSmsPermission,
                noAccounts && activity.balanceView.loading, CurrencyPrefs.readCurrency(activity),
                ContextHelper.getRegion(activity), getResources().getConfiguration().getLocales(),
                new HashSet(activity.balanceView.excludedKeys));
        final AccountBalance newTotal = activity.balanceView.totalAccount;
        // A presence flag comes before the optional total fields, so a missing total and a present
        // total with different values never produce equal lists by accident.
        newState.add(newTotal != null);
        if (newTotal != null)
            java.util.Collections.addAll(newState, newTotal.amount, newTotal.timestamp,
                    BalanceStore.isStale(activity, newTotal.timestamp),
                    BalanceStore.staleDays(activity, newTotal.timestamp));
        // For each visible account, the key is followed by seven values. The order of entries
        // follows the map's iteration order, so a reordering also counts as a change.
        Set rawAccounts = activity.balanceView.visibleAccounts.entrySet();
        for (Object o : rawAccounts) {
            Map.Entry entry = (Map.Entry) o;
            AccountBalance b = (AccountBalance) entry.getValue();
            newState.add(entry.getKey());
            java.util.Collections.addAll(newState, b.bank,
                    b.account, b.details, b.amount, b.timestamp, BalanceStore.isStale(activity, b.timestamp),
                    BalanceStore.staleDays(activity, b.timestamp));
        }
        // The commitments snapshot is kept separate from the main one. A change here alone only
        // rebinds the card, not the whole list. It is null when SMS is unreadable, which means no
        // card (as is the "Show commitments card" setting off), and it includes today's date so the
        // card title follows a day change.
        List newCommitments = activity.balanceView.smsReadable && CashLock.isCommitmentsCardEnabled(activity)
                ? Arrays.asList(formatToday(),
                activity.balanceView.commitmentsReady,
                activity.balanceView.commitmentsRequestedEmpty,
                activity.balanceView.commitmentsStale,
                activity.balanceView.hasCommitments,
                activity.balanceView.commitmentTotals == null ? null :
                        (BigInteger) activity.balanceView.commitmentTotals.secondary,
                activity.balanceView.commitmentTotals == null ? null :
                        (BigInteger) activity.balanceView.commitmentTotals.primary)
                : null;

        // Storing the new snapshot before building means an unchanged model on the next call takes
        // the cheap path below.
        if (!newState.equals(cachedState)) {
            cachedState = newState;
        } else {
            // On the cheap path only the status text is refreshed, and only when it differs, to
            // avoid a needless setText and relayout.
            if (!activity.balanceView.statusLine().contentEquals(summaryView.getText()))
                summaryView.setText(activity.balanceView.statusLine());
            // If only the commitments inputs moved, the old card is removed and a new one is bound
            // at the same index. Returning here skips the full rebuild.
            if(!Objects.equals(newCommitments, commitmentItems)){
                if (commitmentsCard != null) contentLayout.removeView(commitmentsCard);
                bindCommitments(newCommitments);
                return;
            }
            return;
        }
        // The full rebuild starts from an empty column and re-adds every section in the fixed
        // order that bindCommitments depends on.
        contentLayout.removeAllViews();
        {
        TextView label = ContextHelper.titleText(getContext(),
                activity.getString(R.string.dashboard_overview_label), 18);
        label.setTextColor(ContextHelper.colorOf(getContext(), R.color.expressive_on_surface_variant));
        label.setSingleLine(true);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The overview label auto-fits from 18sp down to 12sp so it stays on one ellipsized line.
        fitTextOnLayout(label, 18, 12);
        contentLayout.addView(label, ContextHelper.marginParams(getContext(), 4, 12));
        }
        LinearLayout total = ContextHelper.roundedCard(this,
                ContextHelper.colorOf(getContext(), R.color.expressive_primary_container), 36, 22);
        total.setId(R.id.dashboard_total_card);
        TextView totalLabel = ContextHelper.bodyText(getContext(),
                activity.getString(R.string.total_balance_label), 12,
                ContextHelper.colorOf(getContext(), R.color.expressive_on_primary_container));
        totalLabel.setLetterSpacing(0.08f);
        total.addView(totalLabel);
        // At a font scale of 2.5 or more the currency symbol moves below the total instead of
        // beside it, and both align to the end.
        boolean stackedTotal = getResources().getConfiguration().fontScale >= 2.5f;
        LinearLayout amountRow = stackedTotal ? ContextHelper.verticalLayout(getContext()) : ContextHelper.horizontalLayout(getContext());
        if (stackedTotal) amountRow.setGravity(Gravity.END);
        // By Java precedence this reads as isEmptyState() OR (no counted total AND every visible
        // account excluded). For example, cash never counted (updatedAt 0) with all banks excluded
        // shows the empty value. With no visible accounts, containsAll on an empty key set is
        // true, so an uncounted total alone is enough.
        boolean totalIsEmptyState = activity.balanceView.isEmptyState()
                || (activity.balanceView.totalAccount == null
                || activity.balanceView.totalAccount.timestamp <= 0)
                && activity.balanceView.excludedKeys.containsAll(activity.balanceView.visibleAccounts.keySet());
        // Priority order is empty placeholder first, then mask bullets, then the formatted total.
        // An empty dashboard therefore never shows bullets.
        String totalText = totalIsEmptyState ? activity.getString(R.string.total_empty_value)
                : activity.balanceView.balancesHidden ? "••••••"
                : activity.balanceView.totalBalanceText();
        TextView totalValue = ContextHelper.titleText(getContext(), totalText, 42);
        totalValue.setSingleLine(true);
        totalValue.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The 42sp total can shrink as far as 10sp, so long amounts stay on a single line in
        // narrow cards.
        fitTextOnLayout(totalValue, 42, 10);
        totalValue.setTextColor(ContextHelper.colorOf(getContext(), R.color.expressive_on_primary_container));
        // The spoken text mirrors the visible choice. The real amount is announced together with
        // the currency symbol only when the total is neither empty nor masked.
        totalValue.setContentDescription(totalIsEmptyState ?
                activity.getString(R.string.total_empty_value) :
                activity.balanceView.balancesHidden
                        ? activity.getString(R.string.accessibility_total_masked)
                        : activity.getString(R.string.accessibility_total_balance,
                        activity.balanceView.totalBalanceText() + " " + CurrencyPrefs.currencyLabel(activity)));
        // A stacked total takes its natural width with start or end gravity depending on
        // direction. Side by side, it takes weight 1 and leaves the rest of the row to the
        // currency symbol.
        if (stackedTotal) {
            totalValue.setGravity(rtl ? Gravity.END : Gravity.START);
            amountRow.addView(totalValue, ContextHelper.marginParams(getContext(), 0, 0));
        } else {
            amountRow.addView(totalValue, new LinearLayout.LayoutParams(0, -2, 1));
        }
        String currencyText = CurrencyPrefs.currencyLabel(activity);
        TextView currency = ContextHelper.bodyText(getContext(), currencyText, 14,
                ContextHelper.colorOf(getContext(), R.color.expressive_on_primary_container));
        currency.setGravity(stackedTotal ? Gravity.END : Gravity.BOTTOM);
        currency.setSingleLine(true);
        currency.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The symbol is capped at 120dp, ellipsized, and auto-fitted from 14sp to 10sp so a long
        // currency label cannot crowd out the total.
        currency.setMaxWidth(ContextHelper.dp(getContext(), 120));
        currency.setPadding(0, 0, 0, ContextHelper.dp(getContext(), 8));
        fitTextOnLayout(currency, 14, 10);
        LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(-2, -2);
        if (stackedTotal) currencyParams.topMargin = ContextHelper.dp(getContext(), 4);
        else currencyParams.setMarginStart(ContextHelper.dp(getContext(), 10));
        amountRow.addView(currency, currencyParams);
        total.addView(amountRow, new LinearLayout.LayoutParams(-1, -2));
        // summaryView is replaced here so the cheap path in later updates writes into the view
        // that is actually on screen.
        String statusText = activity.balanceView.statusLine();
        summaryView = ContextHelper.bodyText(getContext(), statusText, 12,
                ContextHelper.colorOf(getContext(), R.color.expressive_on_primary_container));
        summaryView.setAlpha(0.82f);
        summaryView.setMaxLines(2);
        total.addView(summaryView, ContextHelper.marginParams(getContext(), 4, 16));
        String openHistory = activity.getString(R.string.dashboard_open_history);
        TextView openHistoryButton = ContextHelper.textButton(getContext(), openHistory, true);
        openHistoryButton.setSingleLine(true);
        openHistoryButton.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // At a font scale of 1.3 or more the history button gets 11dp vertical padding and fits
        // from 10sp to 8sp; otherwise it fits from 14sp to 10sp.
        if (getResources().getConfiguration().fontScale >= 1.3f) {
            openHistoryButton.setPadding(
                    ContextHelper.dp(getContext(), 8), ContextHelper.dp(getContext(), 11),
                    ContextHelper.dp(getContext(), 8), ContextHelper.dp(getContext(), 11));
            fitTextOnLayout(openHistoryButton, 10, 8);
        } else fitTextOnLayout(openHistoryButton, 14, 10);
        openHistoryButton.setContentDescription(activity.getString(R.string.dashboard_open_history));
        openHistoryButton.setOnClickListener(new ActionClickListener(this, 4));
        total.addView(openHistoryButton, new LinearLayout.LayoutParams(-1, -2));
        total.setClickable(true);
        total.setFocusable(true);
        total.setContentDescription(activity.getString(R.string.dashboard_open_history));
        total.setOnClickListener(new ActionClickListener(this, 5));
        total.setOnLongClickListener(new LongClickActions(this, 0));
        contentLayout.addView(total, ContextHelper.marginParams(getContext(), 0, 14));
        // The commitments card goes in right after the total card, which puts it at index 2 in
        // contentLayout.
        bindCommitments(newCommitments);
        // The warning card appears only when SMS permission is missing. It sits after the
        // commitments card and before the cash card.
        if (activity.balanceView.noSmsPermission) {
            LinearLayout notice = ContextHelper.roundedCard(this,
                    ContextHelper.colorOf(getContext(), R.color.warn_bg), 18, 16);
            TextView title = ContextHelper.titleText(getContext(),
                    activity.getString(R.string.cash_dashboard_bank_stale), 14);
            title.setTextColor(ContextHelper.colorOf(getContext(), R.color.warn));
            notice.addView(title);
            String actionText = activity.getString(R.string.banner_stale_action);
            TextView action = ContextHelper.bodyText(getContext(), actionText, 12,
                    ContextHelper.colorOf(getContext(), R.color.warn));
            action.setPadding(0, ContextHelper.dp(getContext(), 4), 0, 0);
            notice.addView(action);
            notice.setClickable(true);
            notice.setFocusable(true);
            notice.setOnClickListener(new ActionClickListener(this, 11));
            contentLayout.addView(notice, ContextHelper.marginParams(getContext(), 0, 14));
        }
        // The cash card is shown only when a total account exists. Its amount, date and stale
        // badge all come from that account.
        AccountBalance cash = activity.balanceView.totalAccount;
        if (cash != null) {
            LinearLayout cashCard = ContextHelper.roundedCard(this,
                    ContextHelper.colorOf(getContext(), R.color.panel), 28, 18);
            cashCard.setId(R.id.dashboard_cash_card);
            Drawable bg = cashCard.getBackground();
            // The card's existing rounded background is wrapped in a ripple, so presses show
            // feedback without losing the shape.
            cashCard.setBackground(ContextHelper.pressableBackground(getContext(), bg));
            // At a font scale of 1.3 or more, the title and value stack vertically and each takes
            // the full width.
            boolean stackedCash = getResources().getConfiguration().fontScale >= 1.3f;
            LinearLayout row = stackedCash ? ContextHelper.verticalLayout(getContext()) : ContextHelper.horizontalLayout(getContext());
            TextView cashTitle = ContextHelper.titleText(getContext(),
                    activity.getString(R.string.cash_label), 20);
            // The heading marker is only applied on Android P and later, so it is guarded by an
            // SDK check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AccessibilityHelper.markHeading(cashTitle);
            }
            row.addView(cashTitle, stackedCash ? new LinearLayout.LayoutParams(-1, -2) :
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Staleness only changes the value color (muted versus accent) here. The badge itself
            // is built separately below.
            boolean stale = BalanceStore.isStale(activity, cash.timestamp);
            // The visible text is masked, and the spoken description is set to the masked string,
            // so a screen reader does not read the bullets out.
            String cashValueText = activity.balanceView.balancesHidden ? "••••••"
                    : activity.getString(R.string.cash_dashboard_value,
                    CurrencyPrefs.formatAmount(activity, BigInteger.valueOf(cash.amount)),
                    CurrencyPrefs.currencyLabel(activity));
            TextView cashValue = ContextHelper.titleText(getContext(), cashValueText, 19);
            cashValue.setId(R.id.dashboard_cash_amount);
            cashValue.setTextColor(ContextHelper.colorOf(getContext(),
                    stale ? R.color.muted : R.color.accent));
            if (activity.balanceView.balancesHidden) {
                cashValue.setContentDescription(activity.getString(R.string.accessibility_total_masked));
            }
            row.addView(cashValue, new LinearLayout.LayoutParams(
                    stackedCash ? -1 : -2, -2));
            cashCard.addView(row);
            String updated = null;
            // An updatedAt of 0 or less means the cash was never counted. A not-counted line is
            // shown even when balances are hidden.
            if (cash.timestamp <= 0) {
                updated = activity.getString(R.string.cash_dashboard_not_counted);
            } else if (!activity.balanceView.balancesHidden) {
                // Here the calendar choice comes from calendarMode being 1, and d[0] and d[2] are
                // placed on either side of the month name. With local digits the order is d[2],
                // month, d[0]; otherwise it is month, d[2], d[0].
                boolean jalali = ContextHelper.getRegion(activity) == 1;
                boolean local = ContextHelper.isPersian(activity);
                int[] d = CalendarConverter.toDateParts(
                        cash.timestamp,
                        jalali ? CalendarType.JALALI : CalendarType.GREGORIAN);
                String month = JalaliDate.monthName(d[1], jalali, local);
                String date = local
                        ? activity.balanceView.localizeDigits(Integer.toString(d[2])) + " " + month + " "
                        + activity.balanceView.localizeDigits(Integer.toString(d[0]))
                        : month + " " + d[2] + " " + d[0];
                updated = activity.getString(R.string.cash_dashboard_last_updated, date);
            }
            // While balances are hidden and the cash has a date, updated stays null and no date
            // line is added.
            if (updated != null) {
                cashCard.addView(ContextHelper.bodyText(getContext(), updated,
                        12, ContextHelper.colorOf(getContext(), R.color.muted)),
                        ContextHelper.marginParams(getContext(), 4, 0));
            }
            // buildStaleBadge returns null when the cash is not stale, in which case no badge is
            // added.
            TextView staleBadge = buildStaleBadge(cash.timestamp);
            if (staleBadge != null) {
                LinearLayout.LayoutParams badgeParams =
                        new LinearLayout.LayoutParams(-2, -2);
                badgeParams.topMargin =
                        ContextHelper.dp(getContext(), 6);
                cashCard.addView(staleBadge, badgeParams);
            }
            String hint = activity.getString(R.string.cash_dashboard_history_action);
            TextView historyHint = ContextHelper.bodyText(getContext(),
                    activity.getString(R.string.cash_dashboard_open_history), 12,
                    ContextHelper.colorOf(getContext(), R.color.muted));
            // The visible hint is hidden from accessibility services. A separate hint string is
            // passed to the card's accessibility delegate below instead.
            historyHint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cashCard.addView(historyHint,
                    ContextHelper.marginParams(getContext(), 6, 0));
            // The Add and Adjust buttons stack when the font is large or the screen is narrower
            // than 360dp; otherwise they sit side by side.
            boolean stackedButtons = stackedCash || getResources().getConfiguration().screenWidthDp < 360;
            LinearLayout actions = stackedButtons ? ContextHelper.verticalLayout(getContext()) : ContextHelper.horizontalLayout(getContext());
            String addText = activity.getString(R.string.cash_dashboard_add);
            TextView add = ContextHelper.textButton(getContext(), addText, true);
            add.setOnClickListener(new ActionClickListener(this, 1));
            String adjustText = activity.getString(R.string.cash_dashboard_adjust);
            TextView adjust = ContextHelper.textButton(getContext(), adjustText, false);
            adjust.setOnClickListener(new ActionClickListener(this, 2));
            if (stackedButtons) {
                actions.addView(add, ContextHelper.marginParams(getContext(), 0, 8));
                actions.addView(adjust, ContextHelper.marginParams(getContext(), 0, 0));
            } else {
                // Side by side, the buttons get 8dp horizontal padding and split the width by
                // weight 1 each, with an 8dp gap after Add. Their height is match-parent, so both
                // buttons end up the same height.
                int buttonPadding = ContextHelper.dp(getContext(), 8);
                add.setPaddingRelative(buttonPadding, add.getPaddingTop(), buttonPadding, add.getPaddingBottom());
                adjust.setPaddingRelative(buttonPadding, adjust.getPaddingTop(), buttonPadding, adjust.getPaddingBottom());
                LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(0, -1, 1);
                addParams.setMarginEnd(buttonPadding);
                actions.addView(add, addParams);
                actions.addView(adjust, new LinearLayout.LayoutParams(0, -1, 1));
            }
            cashCard.addView(actions, ContextHelper.marginParams(getContext(), 10, 0));
            cashCard.setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AccessibilityHelper.makeScreenReaderFocusable(cashCard);
            }
            cashCard.setOnClickListener(new ActionClickListener(this, 3));
            // The delegate carries the hint for the card's action, replacing the hidden visible
            // hint line.
            cashCard.setAccessibilityDelegate(new ActionAccessibilityDelegate(hint));
            cashCard.setOnLongClickListener(new LongClickHandler(this, cash, 0));
            contentLayout.addView(cashCard, ContextHelper.marginParams(getContext(), 0, 14));
        }
        LinearLayout details = ContextHelper.horizontalLayout(getContext());
        TextView sectionTitle = ContextHelper.titleText(getContext(), activity.getString(R.string.section_banks), 24);
        details.addView(sectionTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // The sort button shows the current sort label and also uses it as its spoken description.
        TextView sortButton = ContextHelper.textButton(getContext(), activity.balanceView.sortLabel(), false);
        sortButton.setContentDescription(activity.balanceView.sortLabel());
        sortButton.setMinHeight(ContextHelper.dp(getContext(), 44));
        sortButton.setOnClickListener(new ActionClickListener(this, 10));
        details.addView(sortButton, new LinearLayout.LayoutParams(-2, -2));
        contentLayout.addView(details, ContextHelper.marginParams(getContext(), 4, 8));
        LinearLayout list;
        // With no visible accounts, a single empty-state card replaces the list. Its text, button
        // label and clickability depend on whether a load is running.
        if (activity.balanceView.visibleAccounts.isEmpty()) {
            list = ContextHelper.roundedCard(this,
                    ContextHelper.colorOf(getContext(), R.color.expressive_surface_container), 28, 22);
            list.setId(R.id.dashboard_empty_state);
            String emptyTitle = activity.getString(R.string.dashboard_no_accounts_title);
            list.addView(ContextHelper.titleText(getContext(), emptyTitle, 19));
            // While loading, the button is disabled and the card is not clickable, so a second
            // scan cannot be started during the current one.
            boolean busy = activity.balanceView.loading;
            // The status text is reused only when it exactly equals the permission message; any
            // other status falls back to the generic no-accounts body.
            String text = busy ? activity.getString(R.string.status_reading_sms)
                    : activity.balanceView.statusText.equals(
                    activity.getString(R.string.cash_dashboard_bank_permission))
                    ? activity.balanceView.statusText : activity.getString(R.string.dashboard_no_accounts_body);
            TextView empty = ContextHelper.bodyText(getContext(), text, 14,
                    ContextHelper.colorOf(getContext(), R.color.muted));
            empty.setPadding(0, ContextHelper.dp(getContext(), 8), 0, ContextHelper.dp(getContext(), 16));
            list.addView(empty);
            String actionText = busy ? activity.getString(R.string.status_refreshing)
                    : activity.getString(R.string.dashboard_scan_action);
            TextView action = ContextHelper.textButton(getContext(), actionText, true);
            MenuActionTask scan = new MenuActionTask(this, 2);
            action.setOnClickListener(new RunnableClickListener(scan, 0));
            action.setEnabled(!busy);
            list.addView(action, new LinearLayout.LayoutParams(-1, -2));
            list.setClickable(!busy);
            list.setFocusable(true);
            // The same scan task backs both the button and the card. The card's listener is
            // attached only when not busy.
            if (!busy) list.setOnClickListener(new RunnableClickListener(scan, 1));
        } else {
            list = ContextHelper.verticalLayout(getContext());
            list.setId(R.id.dashboard_bank_list);
            // buildRows supplies one record per bank row, in display order. Each row becomes one
            // card in the list.
            ArrayList rows = activity.balanceView.buildRows();
            for (int i = 0, n = rows.size(); i < n; i++) {
                ValueRecord row = (ValueRecord) rows.get(i);
                boolean excluded = row.isIncome;
                long createdAt = row.timestamp;
                String label = row.label;
                AccountBalance balance = row.account;
                long updatedAt = balance.timestamp;
                // Excluded rows use the container color instead of panel and, further down, get a
                // strike-through amount and an excluded label. They never show a stale badge.
                int cardColorRes = excluded ? R.color.expressive_surface_container
                        : R.color.panel;
                LinearLayout card = ContextHelper.roundedCard(this,
                        ContextHelper.colorOf(getContext(), cardColorRes), 28, 14);
                // At a font scale of 1.3 or more, each card becomes two levels: an identity row
                // (avatar, name, actions) with the account line, the excluded label and the
                // amounts stacked underneath.
                boolean maxBankFont = getResources().getConfiguration().fontScale >= 1.3f;
                LinearLayout bankRow = maxBankFont ? ContextHelper.verticalLayout(getContext()) : ContextHelper.horizontalLayout(getContext());
                // In the normal layout identityRow is the same view as bankRow, so everything
                // lands in one horizontal row.
                LinearLayout identityRow = maxBankFont ? ContextHelper.horizontalLayout(getContext()) : bankRow;
                identityRow.setMinimumHeight(ContextHelper.dp(getContext(), 58));
                // A resolved icon of 0 means none is known for this label, and the row falls back
                // to a lettered avatar.
                int bankIconRes = BankIconResolver.resolve(label);
                View avatar;
                if (bankIconRes != 0) {
                    ImageView iconView = new ImageView(activity);
                    iconView.setImageDrawable(activity.getDrawable(bankIconRes));
                    iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iconView.setPadding(
                            ContextHelper.dp(getContext(), 4), ContextHelper.dp(getContext(), 4),
                            ContextHelper.dp(getContext(), 4), ContextHelper.dp(getContext(), 4));
                    iconView.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    avatar = iconView;
                } else {
                    TextView avatarText = ContextHelper.bodyText(getContext(), AvatarUtils.initialsOf(label), 12, 0xFFFFFFFF);
                    avatarText.setGravity(Gravity.CENTER);
                    avatarText.setTypeface(ContextHelper.typeface(activity));
                    // floorMod keeps the index non-negative even for a negative hashCode. For
                    // example, a hash of -7 with a palette of 5 gives index 3, where % would give
                    // -2. The same label always gets the same color.
                    int avatarColor = AvatarUtils.palette[Math.floorMod(label.hashCode(), AvatarUtils.palette.length)];
                    avatarText.setBackground(ContextHelper.roundedRect(getContext(), avatarColor, 16));
                    avatarText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    avatar = avatarText;
                }
                identityRow.addView(avatar, new LinearLayout.LayoutParams(
                        ContextHelper.dp(getContext(), 44), ContextHelper.dp(getContext(), 44)));
                LinearLayout labels = ContextHelper.verticalLayout(getContext());
                TextView name = ContextHelper.titleText(getContext(), BankPatterns.displayName(activity, label), 16);
                name.setMaxLines(1);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                // Excluded rows skip the stale badge entirely, even when their data is old.
                TextView staleBadge = excluded ? null : buildStaleBadge(updatedAt);
                if (maxBankFont) {
                    labels.addView(name, ContextHelper.marginParams(getContext(), 0, 0));
                    if (staleBadge != null) {
                        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                        badgeParams.topMargin = ContextHelper.dp(getContext(), 4);
                        labels.addView(staleBadge, badgeParams);
                    }
                } else {
                    LinearLayout nameLine = ContextHelper.horizontalLayout(getContext());
                    nameLine.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                    if (staleBadge != null) {
                        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                        badgeParams.setMarginStart(ContextHelper.dp(getContext(), 8));
                        nameLine.addView(staleBadge, badgeParams);
                    }
                    labels.addView(nameLine, ContextHelper.marginParams(getContext(), 0, 0));
                }
                TextView accountText = null;
                String accountNumber = balance.account;
                // A row with no account number shows no account line, and its description also
                // omits the account part.
                if (accountNumber != null) {
                    String accountLabel = activity.balanceView.balancesHidden ? "••••••"
                            : activity.getString(R.string.account_label) + " "
                            + activity.balanceView.localizeDigits(accountNumber);
                    accountText = ContextHelper.bodyText(getContext(), accountLabel,
                            12, ContextHelper.colorOf(getContext(), R.color.muted));
                    accountText.setMaxLines(2);
                    accountText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    // In the large-font layout the account line is added later, under the identity
                    // row, instead of inside the labels column.
                    if (!maxBankFont) labels.addView(accountText, ContextHelper.marginParams(getContext(), 4, 0));
                }
                if (excluded && !maxBankFont) {
                    labels.addView(ContextHelper.bodyText(getContext(),
                                    activity.getString(R.string.excluded_label), 11,
                                    ContextHelper.colorOf(getContext(), R.color.muted)),
                            ContextHelper.marginParams(getContext(), 4, 0));
                }
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
                labelParams.setMarginStart(ContextHelper.dp(getContext(), 12));
                identityRow.addView(labels, labelParams);
                LinearLayout valueGroup = ContextHelper.verticalLayout(getContext());
                valueGroup.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                // The amount text comes from formatting the row's timestamp field, which holds the
                // balance, with CurrencyPrefs.formatAmount. The same call is used again in the content
                // description below.
                String amountText = activity.balanceView.balancesHidden ? "••••••"
                        : CurrencyPrefs.formatAmount(activity, createdAt);
                TextView bankAmount = ContextHelper.titleText(getContext(), amountText, 19);
                bankAmount.setSingleLine(true);
                bankAmount.setEllipsize(android.text.TextUtils.TruncateAt.END);
                if (maxBankFont) {
                    bankAmount.setGravity(Gravity.END);
                    fitTextOnLayout(bankAmount, 19, 12);
                }
                // Color priority: excluded rows are muted, stale rows are muted, and only fresh,
                // included rows use the accent color.
                int amountColorRes = excluded ? R.color.muted
                        : BalanceStore.isStale(activity, updatedAt) ? R.color.muted
                        : R.color.accent;
                bankAmount.setTextColor(ContextHelper.colorOf(getContext(), amountColorRes));
                // The strike-through flag is added to the existing paint flags rather than
                // replacing them.
                if (excluded) bankAmount.setPaintFlags(bankAmount.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                valueGroup.addView(bankAmount, new LinearLayout.LayoutParams(maxBankFont ? -1 : -2, -2));
                String currencyLabel = CurrencyPrefs.currencyLabel(activity);
                TextView bankCurrency = ContextHelper.bodyText(getContext(), currencyLabel, 11, ContextHelper.colorOf(getContext(), R.color.muted));
                bankCurrency.setGravity(Gravity.END);
                bankCurrency.setSingleLine(true);
                LinearLayout.LayoutParams bankCurrencyParams = new LinearLayout.LayoutParams(maxBankFont ? -1 : -2, -2);
                bankCurrencyParams.topMargin = ContextHelper.dp(getContext(), 3);
                valueGroup.addView(bankCurrency, bankCurrencyParams);
                // In the normal layout the values sit at the end of the identity row. In the
                // large-font layout they are added below instead.
                if (!maxBankFont) {
                    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, -2);
                    valueParams.setMarginStart(ContextHelper.dp(getContext(), 8));
                    identityRow.addView(valueGroup, valueParams);
                }
                // The overflow glyph gets at least 48dp in both directions, so it stays a full
                // touch target separate from the card's own click.
                TextView actions = ContextHelper.bodyText(getContext(), "⋮", 25, ContextHelper.colorOf(getContext(), R.color.muted));
                actions.setGravity(Gravity.CENTER);
                actions.setContentDescription(activity.getString(R.string.dashboard_bank_actions,
                        BankPatterns.displayName(activity, label)));
                actions.setMinWidth(ContextHelper.dp(getContext(), 48));
                actions.setMinHeight(ContextHelper.dp(getContext(), 48));
                actions.setClickable(true);
                actions.setFocusable(true);
                actions.setOnClickListener(new FilterClickListener(this, row, 0));
                identityRow.addView(actions);
                // The 56dp start margin below equals the 44dp avatar plus the 12dp label margin,
                // which lines the account and excluded lines up with the bank name.
                if (maxBankFont) {
                    bankRow.addView(identityRow, ContextHelper.marginParams(getContext(), 0, 0));
                    if (accountText != null) {
                        LinearLayout.LayoutParams accountParams = ContextHelper.marginParams(getContext(), 4, 0);
                        accountParams.setMarginStart(ContextHelper.dp(getContext(), 56));
                        bankRow.addView(accountText, accountParams);
                    }
                    if (excluded) {
                        LinearLayout.LayoutParams excludedParams = ContextHelper.marginParams(getContext(), 4, 0);
                        excludedParams.setMarginStart(ContextHelper.dp(getContext(), 56));
                        bankRow.addView(ContextHelper.bodyText(getContext(),
                                activity.getString(R.string.excluded_label), 11,
                                ContextHelper.colorOf(getContext(), R.color.muted)), excludedParams);
                    }
                    bankRow.addView(valueGroup, ContextHelper.marginParams(getContext(), 4, 0));
                }
                card.addView(bankRow);
                // The card's spoken description is built from parts: bank name, account (masked
                // string when hidden), amount and currency only when not hidden, excluded marker,
                // and stale days only for included stale rows.
                StringBuilder description = new StringBuilder(
                        activity.getString(R.string.dashboard_bank_history,
                                BankPatterns.displayName(activity, label)));
                if (accountNumber != null) {
                    description.append(", ").append(activity.getString(R.string.account_label))
                            .append(" ").append(activity.balanceView.balancesHidden
                                    ? activity.getString(R.string.accessibility_total_masked)
                                    : activity.balanceView.localizeDigits(accountNumber));
                }
                // The amount is left out entirely while balances are hidden, so nothing about it
                // is spoken.
                if (!activity.balanceView.balancesHidden) {
                    description.append(", ")
                            .append(CurrencyPrefs.formatAmount(activity, createdAt))
                            .append(" ")
                            .append(CurrencyPrefs.currencyLabel(activity));
                }
                if (excluded)
                    description.append(", ").append(activity.getString(R.string.excluded_label));
                // staleDays is passed both as the plural count and as the format argument. The
                // first picks the plural form and the second fills in the number.
                if (!excluded && BalanceStore.isStale(activity, updatedAt))
                    description.append(", ").append(getResources().getQuantityString(
                            R.plurals.stale_days, BalanceStore.staleDays(activity, updatedAt),
                            BalanceStore.staleDays(activity, updatedAt)));
                card.setContentDescription(description.toString());
                card.setClickable(true);
                card.setFocusable(true);
                card.setOnClickListener(new FilterClickListener(this, row, 1));
                card.setOnLongClickListener(new LongClickHandler(this, row, 1));
                LinearLayout.LayoutParams cardParams = ContextHelper.marginParams(getContext(), 0, 10);
                list.addView(card, cardParams);
            }
        }
        // The list, or the empty-state card, is always added last, with no margins of its own.
        contentLayout.addView(list, ContextHelper.marginParams(getContext(), 0, 0));
    }

    /**
     * Applies the toggle look: the icon is tinted and the background filled with the container
     * color when active, or the muted variant colors when not. The pill background is wrapped in a
     * ripple.
     */
    public final void styleToggleButton(ImageButton button, int iconRes, boolean active) {
        Drawable icon = activity.getDrawable(iconRes);
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint does not carry over to other
            // drawables loaded from the same resource.
            Drawable tinted = icon.mutate();
            tinted.setTint(ContextHelper.colorOf(getContext(),
                    active ? R.color.expressive_on_primary_container : R.color.expressive_on_surface_variant));
            button.setImageDrawable(tinted);
        }
        // The background is recolored even when the icon drawable is null, so the active state
        // still shows.
        int background = ContextHelper.colorOf(getContext(),
                active ? R.color.expressive_primary_container : R.color.expressive_surface_container_high);
        GradientDrawable shape = ContextHelper.roundedRect(getContext(), background, 50);
        button.setBackground(ContextHelper.pressableBackground(getContext(), shape));
    }

    /**
     * Returns an outlined pill showing how many days old the data is, or null when BalanceStore
     * does not consider updatedAt stale. Callers add it only when it is not null.
     */
    public final TextView buildStaleBadge(long updatedAt) {
        MainActivity ctx = activity;
        if (!BalanceStore.isStale(ctx, updatedAt)) return null;
        // The day count picks the plural form of R.plurals.stale_days and is also inserted as the
        // number in the text.
        String staleText = getResources().getQuantityString(R.plurals.stale_days,
                BalanceStore.staleDays(ctx, updatedAt), BalanceStore.staleDays(ctx, updatedAt));
        TextView badge = ContextHelper.bodyText(getContext(), staleText, 11,
                ContextHelper.colorOf(getContext(), R.color.muted));
        badge.setSingleLine(true);
        badge.setMaxLines(1);
        badge.setPadding(
                ContextHelper.dp(getContext(), 10), ContextHelper.dp(getContext(), 6),
                ContextHelper.dp(getContext(), 10), ContextHelper.dp(getContext(), 6));
        int surfaceColor = ContextHelper.colorOf(getContext(), R.color.expressive_surface_container_high);
        int strokeColor = ContextHelper.colorOf(getContext(), R.color.outline);
        badge.setBackground(ContextHelper.createCardBackground(getContext(), surfaceColor, 50, strokeColor));
        return badge;
    }
}
