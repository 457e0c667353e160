/*
 * Draws the whole balance dashboard on one custom View and does all of its own touch hit testing:
 * header with lock icon, total card with a hide toggle, an optional commitments card, a permission
 * banner, a scrollable list of account rows and a footer of links. Data arrives through setData,
 * which filters exclusions, recomputes the total and repaints. Refreshes run on background threads
 * started by runRefresh, and onRefreshComplete replays any request queued while one was loading.
 * onDraw works in dp after scaling the canvas and records the footer link bounds that onTouchEvent
 * later hit-tests. buildRows is the single source of row positions and contentHeight, so drawing,
 * scrolling and rowAt all rebuild rows before using them.
 */
package app.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;
import android.widget.Toast;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.BalanceWidgetProvider;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;
import com.solnorel.balance.ScanDiagnosticsActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class BalanceView extends View {
    public static final int DEFAULT_STATE = 0;

    public final MainActivity activity;
    /**
     * Accounts shown in the list, keyed by String with AccountBalance values in insertion order.
     * applyExclusions rebuilds it as a copy of loadedAccounts and then passes it through
     * CashLock.pruneExcluded.
     */
    public final LinkedHashMap visibleAccounts = new LinkedHashMap();
    /**
     * Unfiltered accounts from the last setData. They are kept so applyExclusions can rebuild
     * visibleAccounts after the exclusion set changes, without reloading.
     */
    public final LinkedHashMap loadedAccounts = new LinkedHashMap();
    /**
     * Keys returned by CashLock.readExcluded. Rows whose key is in here are drawn after the
     * included ones with excluded styling, and recomputeTotal leaves them out of totalBalance.
     */
    public final HashSet excludedKeys = new HashSet();
    public AccountBalance totalAccount;
    /**
     * Sum of totalAccount's balance and every non-excluded visible account. It is held as a
     * BigInteger so adding many long balances cannot overflow.
     */
    public BigInteger totalBalance;
    /**
     * Set while a refresh thread is running; setData clears it. While it is true, runRefresh
     * records the request in the queued flags instead of starting a second thread.
     */
    public boolean loading;
    public boolean userInitiated;
    /**
     * The pending-refresh flags below are OR-ed together by runRefresh while loading, consumed by
     * onRefreshComplete, and cleared at the start of the next real run.
     */
    public boolean refreshQueued;
    public boolean queuedScan;
    public boolean queuedReread;
    public boolean queuedNotify;
    public boolean resetQueued;
    public boolean smsReadable;
    public boolean noSmsPermission;
    public boolean commitmentsReady;
    public boolean commitmentsStale;
    public boolean summaryInFlight;
    /**
     * Incremented by resetCommitments. requestCommitmentSummary hands the current value to its
     * worker, so a summary started before a reset carries an older number. volatile makes the
     * write visible to that other thread.
     */
    public volatile int summaryVersion;
    /**
     * Starts true so the first requestCommitmentSummary is never skipped by the ready-and-clean
     * check.
     */
    public boolean commitmentsDirty = true;
    public boolean commitmentsRequestedEmpty;
    public boolean hasCommitments;
    public LoadResult commitmentTotals;
    public String statusText;
    public boolean hasLoadError;
    /**
     * Height in dp of all list rows, written by buildRows as row count times 96. maxScrollOffset
     * reads it, so buildRows must run first whenever the row set may have changed.
     */
    public float contentHeight;
    /**
     * List scroll position in dp, always clamped to 0..maxScrollOffset by its writers. Row tops
     * are shifted up by this amount when drawing and hit testing.
     */
    public float scrollOffset = 0f;
    public float pullProgress;
    public float pullDistance;
    public float spinnerRotation;
    public float spinnerAlpha;
    public boolean spinnerAnimating;
    public boolean spinnerSettled;
    public long animationEndTime;
    public boolean spinnerRunning;
    /**
     * Footer link bounds in dp, written by onDraw each frame and read by onTouchEvent. They remain
     * zero until the first draw.
     */
    public float footerTop;
    /**
     * With every bound at zero, a tap within 10 dp of the left edge on the footer line would match
     * the About range.
     */
    public float aboutLeft, aboutRight, displayLeft, displayRight, reportLeft, reportRight, dataLeft, dataRight;
    public boolean balancesHidden;
    public boolean balancesAutoHide;
    public boolean lockPressed;
    public boolean lockLongFired;
    public boolean eyePressed;
    public boolean eyeLongFired;
    public boolean cardPressed;
    public boolean cardLongFired;
    public boolean rowLongFired;
    public ValueRecord pressedRow;
    public int sortMode;
    /**
     * Which header target the gesture started on: 1 for the lock, 2 for the eye, 0 for anything
     * else. It is reset to 0 once the finger drags, so a lift after scrolling never toggles those
     * targets.
     */
    public int touchZone = 0;
    public float touchStartY;
    public boolean scrolled;
    public final OverScroller scroller;
    public float touchDownY;
    public VelocityTracker velocityTracker;

    /**
     * Everything posted here runs on the main looper, the same thread as the touch and draw
     * callbacks. The long-press and pressed flags they share therefore need no locking.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One task instance per long-press target, so each can be cancelled on its own with
     * removeCallbacks. The instances differ only by the integer passed to the constructor.
     */
    public final DelayedUpdateTask midnightTick = new DelayedUpdateTask(this, 0);
    public final DelayedUpdateTask lockLongPressTask = new DelayedUpdateTask(this, 1);
    public final DelayedUpdateTask eyeLongPressTask = new DelayedUpdateTask(this, 2);
    public final DelayedUpdateTask cardLongPressTask = new DelayedUpdateTask(this, 3);
    public final DelayedUpdateTask rowLongPressTask = new DelayedUpdateTask(this, 4);
    public final FrameTick frameTick = new FrameTick(this, 1);

    /**
     * Shared paints. Every helper below changes their size, colour, alignment or style, so any
     * code that switches to STROKE must switch back to FILL before more text or cards are drawn.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint boldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int fgColor;
    public final int mutedColor;
    public final int accentColor;
    public final int activeColor;
    public final int purpleColor;
    public final int panelColor;
    public final int bgColor;
    public final int warnColor;
    public final int warnBgColor;
    public Drawable lockIcon;
    /**
     * Read once in the constructor. onDraw scales the canvas by density, so every layout number in
     * this class is in dp.
     */
    public final float density;
    public final float fontScale;

    /**
     * Window insets in pixels, assigned elsewhere. When both are zero, onDraw, onTouchEvent and
     * maxScrollOffset fall back to the root window's system insets.
     */
    public int insetTop, insetBottom;

    /**
     * Sizes are given in points and multiplied by the user's font scale. The canvas is already
     * scaled by density, so size 14 at fontScale 1.2 draws 16.8 dp tall text.
     */
    public final void drawText(Canvas c, String s, float x, float y, float sizePt, int color, Paint.Align alignment) {
        float px = sizePt * fontScale;
        textPaint.setTextSize(px);
        textPaint.setColor(color);
        textPaint.setTextAlign(alignment);
        c.drawText(s, x, y, textPaint);
    }

    /**
     * Uses the same scaling as drawText, so the returned width is in dp and matches what drawText
     * would draw at that size.
     */
    public final float measureText(String s, float sizePt) {
        float px = sizePt * fontScale;
        textPaint.setTextSize(px);
        return textPaint.measureText(s);
    }

    public final float measureBoldText(String s, float sizePt) {
        float px = sizePt * fontScale;
        boldTextPaint.setTextSize(px);
        return boldTextPaint.measureText(s);
    }

    public final void drawBoldText(Canvas c, String s, float x, float y, float sizePt, int color, Paint.Align alignment) {
        float px = sizePt * fontScale;
        boldTextPaint.setTextSize(px);
        boldTextPaint.setColor(color);
        boldTextPaint.setTextAlign(alignment);
        c.drawText(s, x, y, boldTextPaint);
    }

    /**
     * Returns s unchanged if it fits. Otherwise it drops one trailing character at a time until s
     * plus "…" fits. It never goes below one character, so a very narrow width still returns the
     * first character plus "…", even if that is wider than maxWidth.
     */
    public final String ellipsize(String s, float sizePt, float maxWidth) {
        float px = sizePt * fontScale;
        textPaint.setTextSize(px);
        if (textPaint.measureText(s) <= maxWidth) return s;
        while (s.length() > 1 && textPaint.measureText(s + "…") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Reads colours, density and font scale once. When auto-hide is on, balances start hidden on
     * every construction whatever was saved. The sort mode defaults to 1, which sortLabel shows as
     * balance descending.
     */
    public BalanceView(MainActivity act) {
        super(act);
        activity = act;
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getConfiguration().fontScale;
        statusText = act.getString(R.string.status_reading_sms);
        totalBalance = BigInteger.ZERO;
        fgColor = UiFactory.colorOf(act, R.color.fg);
        mutedColor = UiFactory.colorOf(act, R.color.muted);
        accentColor = UiFactory.colorOf(act, R.color.accent);
        activeColor = UiFactory.colorOf(act, R.color.active);
        purpleColor = UiFactory.colorOf(act, R.color.purple);
        panelColor = UiFactory.colorOf(act, R.color.panel);
        bgColor = UiFactory.colorOf(act, R.color.bg);
        warnColor = UiFactory.colorOf(act, R.color.warn);
        warnBgColor = UiFactory.colorOf(act, R.color.warn_bg);
        boolean uiLocked = CashLock.locked;
        balancesHidden = act.getSharedPreferences("balance_preferences", 0).getBoolean("balances_hidden", false);
        balancesAutoHide = act.getSharedPreferences("balance_preferences", 0).getBoolean("balances_auto_hide", false);
        if (balancesAutoHide) {
            balancesHidden = true;
        }
        sortMode = act.getSharedPreferences("balance_preferences", 0).getInt("sort_mode", 1);
        // Persian locales use the app's font family, including a bold variant; other locales use
        // the plain sans face for both paints.
        textPaint.setTypeface(UiFactory.isPersian(act) ? UiFactory.typeface(act) : Typeface.create("sans", Typeface.NORMAL));
        boldTextPaint.setTypeface(UiFactory.isPersian(act) ? Typeface.create(UiFactory.typeface(act), Typeface.BOLD) : Typeface.create("sans", Typeface.NORMAL));
        scroller = new OverScroller(act);
    }

    public final boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * A load error always overrides whatever status the last refresh set.
     */
    public final String statusLine() {
        if (hasLoadError) {
            return activity.getString(R.string.cash_dashboard_load_failed);
        }
        return statusText;
    }

    /**
     * Empty when loading failed, or when no accounts are visible and statusText equals the "SMS
     * unreadable" string. The comparison is by string value, so it depends on setData receiving
     * exactly that resource text.
     */
    public final boolean isEmptyState() {
        return hasLoadError || (visibleAccounts.isEmpty() && activity.getString(R.string.status_sms_unreadable).equals(statusText));
    }

    /**
     * Uses the total formatter only when a total account exists with a positive lastUpdated.
     * Otherwise the plain balance formatter is used.
     */
    public final String totalBalanceText() {
        if (totalAccount != null && totalAccount.timestamp > 0) {
            return CurrencyPrefs.formatAmount(activity, totalBalance);
        }
        return CurrencyPrefs.formatAmount(activity, totalBalance);
    }

    public final String localizeDigits(String s) {
        return UiFactory.isPersian(activity) ? HistoryActivity.localizeDigits(s) : s;
    }

    /**
     * Commitment data may be fetched only while the activity is resumed and alive, SMS can be
     * read, and the app lock is either unsupported or not enabled.
     */
    public final boolean canShowSensitive() {
        return activity.resumed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && CashLock.canReadSms(activity)
                && !(LockManager.locked && LockManager.prefs(activity).getBoolean("lock_enabled", false));
    }

    /**
     * Skips when a request is already running or sensitive data may not be shown. It also skips
     * when results are ready and either nothing is dirty or commitmentsRequestedEmpty is set.
     * summaryInFlight is set before the thread starts, so repeated calls from onDraw cannot start
     * duplicates.
     */
    public final void requestCommitmentSummary() {
        if (summaryInFlight || !canShowSensitive()) return;
        if (commitmentsReady && (!commitmentsDirty || commitmentsRequestedEmpty)) return;
        summaryInFlight = true;
        int version = summaryVersion;
        new Thread(new DelayedRefresh(this, version, 4), "commitment-summary").start();
    }

    /**
     * If requests were queued during the finished run and the activity is still alive, one
     * combined run starts now and finishRefresh is deferred to that run. notify stays true only if
     * no queued request was user-initiated. A queued parser reset also suppresses the SMS reread
     * flag.
     */
    public final void onRefreshComplete(boolean notify) {
        if (refreshQueued && !activity.isFinishing() && !activity.isDestroyed()) {
            boolean reset = resetQueued;
            runRefresh(reset, queuedScan, notify && !queuedNotify, queuedReread && !reset, false);
            return;
        }
        activity.finishRefresh();
    }

    /**
     * With clearCache the old totals are dropped, and the card shows its empty text until a new
     * summary arrives. Without it, the old totals remain drawn but are marked dirty. Either way
     * the version bump separates this request from any earlier in-flight one.
     */
    public final void resetCommitments(boolean clearCache) {
        if (clearCache) {
            commitmentTotals = null;
            hasCommitments = false;
            commitmentsStale = false;
            commitmentsReady = false;
        }
        commitmentsDirty = true;
        commitmentsRequestedEmpty = false;
        summaryVersion++;
        requestCommitmentSummary();
        invalidate();
        if (activity.balanceController != null) {
            activity.balanceController.updateContent();
        }
    }

    /**
     * Starts from a fresh copy of loadedAccounts each time, so re-including an account makes it
     * reappear without a reload.
     */
    public final void applyExclusions(Context ctx) {
        excludedKeys.clear();
        excludedKeys.addAll(CashLock.readExcluded(ctx));
        visibleAccounts.clear();
        visibleAccounts.putAll(loadedAccounts);
        CashLock.pruneExcluded(visibleAccounts, excludedKeys);
    }

    /**
     * Starts from totalAccount's balance (zero when absent) and adds each visible account whose
     * key CashLock.isExcluded rejects as not excluded. Example: total account 1000, included 500
     * and excluded 200 gives 1500.
     */
    public final void recomputeTotal() {
        BigInteger total = totalAccount == null ? BigInteger.ZERO : BigInteger.valueOf(totalAccount.amount);
        for (Object key : visibleAccounts.keySet()) {
            if (!CashLock.isExcluded(excludedKeys, (String) key)) {
                total = total.add(BigInteger.valueOf(((AccountBalance) visibleAccounts.get(key)).amount));
            }
        }
        totalBalance = total;
    }

    /**
     * The order matters. Exclusions must be applied before recomputeTotal reads visibleAccounts,
     * and updatePermissionState must see the new accounts because its banner check depends on the
     * list being non-empty. The widget is updated last with the new data.
     */
    public final void setData(Context ctx, String status, LinkedHashMap accounts) {
        loadedAccounts.clear();
        loadedAccounts.putAll(accounts);
        applyExclusions(ctx);
        recomputeTotal();
        statusText = status;
        loading = false;
        userInitiated = false;
        updatePermissionState();
        invalidate();
        if (activity.balanceController != null) {
            activity.balanceController.updateContent();
        }
        BalanceWidgetProvider.update(ctx);
    }

    /**
     * The missing-permission banner is raised only when accounts exist yet READ_SMS is not
     * granted. Nothing happens unless one of the two flags actually changes, so calling this often
     * is cheap.
     */
    public final void updatePermissionState() {
        boolean missingPermission = !visibleAccounts.isEmpty() && ((Context) activity).checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED;
        boolean smsOk = CashLock.canReadSms(activity);
        if (missingPermission != noSmsPermission || smsOk != smsReadable) {
            noSmsPermission = missingPermission;
            boolean smsReadableChanged = smsReadable != smsOk;
            smsReadable = smsOk;
            // Both flags change sectionOffset, which moves listTop. Rows are rebuilt so
            // contentHeight is current before scrollOffset is clamped to the new maximum.
            buildRows();
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
            // Losing SMS access drops the cached commitment totals. Regaining it asks for a fresh
            // summary.
            if (smsReadableChanged && !smsOk) {
                resetCommitments(true);
            } else if (smsReadableChanged) {
                requestCommitmentSummary();
                invalidate();
                if (activity.balanceController != null) activity.balanceController.updateContent();
            } else {
                invalidate();
                if (activity.balanceController != null) activity.balanceController.updateContent();
            }
        }
    }

    /**
     * Used for refreshes started without a pull. It does nothing if the spinner is already
     * running, and it places the spinner at the full 44 dp pull distance.
     */
    public final void showSpinner() {
        if (getVisibility() != View.VISIBLE) return;
        if (spinnerRunning) return;
        spinnerRunning = true;
        spinnerAnimating = true;
        spinnerSettled = false;
        spinnerAlpha = 1f;
        pullProgress = 1f;
        pullDistance = 44f;
        animationEndTime = System.currentTimeMillis() + 400L;
        handler.removeCallbacks(frameTick);
        handler.postDelayed(frameTick, 16);
        invalidate();
    }

    /**
     * Used after a pull or a queued user refresh. It restarts the animation window even if already
     * running and keeps the pullDistance the finger left.
     */
    public final void startSpinner() {
        if (getVisibility() != View.VISIBLE) return;
        spinnerRunning = true;
        spinnerAnimating = true;
        spinnerSettled = false;
        spinnerAlpha = 1f;
        pullProgress = 1f;
        // Both spinner starters set a 400 ms animation window from now and restart the 16 ms frame
        // tick. removeCallbacks first keeps only one tick pending.
        animationEndTime = System.currentTimeMillis() + 400L;
        handler.removeCallbacks(frameTick);
        handler.postDelayed(frameTick, 16);
        invalidate();
    }

    /**
     * Drives fling animation: while the OverScroller is active, its current Y becomes the dp
     * scroll offset, clamped to the valid range, and each invalidate leads to the next
     * computeScroll.
     */
    @Override
    public final void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollOffset = Math.max(0, Math.min(maxScrollOffset(), scroller.getCurrY()));
            invalidate();
        }
    }

    /**
     * Example: a view 2000 px tall at density 2.5 with no insets gives 800 dp. If sectionOffset
     * returned 0, 440 dp are reserved, leaving 360 dp for rows. Five rows give contentHeight 480,
     * so the maximum offset is 120.
     */
    public final float maxScrollOffset() {
        int topInset = insetTop;
        int bottomInset = insetBottom;
        if (topInset == 0 && bottomInset == 0 && getRootWindowInsets() != null) {
            topInset = getRootWindowInsets().getSystemWindowInsetTop();
            bottomInset = getRootWindowInsets().getSystemWindowInsetBottom();
        }
        float viewportH = getHeight() - topInset - bottomInset;
        float viewportDp = viewportH / density;
        float visibleDp = UiFactory.sectionOffset(noSmsPermission, smsReadable) + 440f;
        float visibleH = viewportDp - visibleDp;
        // Never negative, so a short list cannot scroll at all.
        return Math.max(0, contentHeight - visibleH);
    }

    /**
     * Everything between the first save and the final restore is drawn in dp below the top inset.
     * The list is drawn inside a nested clip. The footer, pull spinner and accessibility text come
     * after the clip is restored.
     */
    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        boolean rtl = isRtl();
        int resolvedTop = insetTop;
        int resolvedBottom = insetBottom;
        if (resolvedTop == 0 && resolvedBottom == 0 && getRootWindowInsets() != null) {
            resolvedTop = getRootWindowInsets().getSystemWindowInsetTop();
            resolvedBottom = getRootWindowInsets().getSystemWindowInsetBottom();
        }
        c.save();
        c.translate(0, resolvedTop);
        c.scale(density, density);
        // Width in dp, truncated to an int. All horizontal positions are mirrored from it for
        // right-to-left layouts.
        int dw = (int) (getWidth() / density);
        c.drawColor(bgColor);

        Paint.Align hdrAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
        float hdrX = rtl ? dw - 32 : 32;
        drawText(c, activity.getString(R.string.app_name), hdrX, 58, 25, fgColor, hdrAlign);
        drawText(c, ellipsize(activity.getString(R.string.subtitle_offline_bank_balances), 14, dw - 64), hdrX, 86, 14, mutedColor, hdrAlign);

        // The lock icon is tinted active while the app lock is enabled.
        boolean lockOn = LockManager.prefs(activity).getBoolean("lock_enabled", false);
        int lockTint = lockOn ? activeColor : accentColor;
        float lockX = isRtl() ? 40 : getWidth() / density - 40;
        // mutate gives this view its own drawable state, so the per-frame setTint does not change
        // other users of the same resource.
        if (lockIcon == null) {
            lockIcon = getContext().getDrawable(R.drawable.ic_lock).mutate();
        }
        lockIcon.setTint(lockTint);
        lockIcon.setBounds((int) (lockX - 12), 54 - 12, (int) (lockX + 12), 54 + 12);
        lockIcon.draw(c);

        float cardR = dw - 24;

        drawCard(c, 24, 120, cardR, 270, 28, panelColor);
        float cardTextX = rtl ? dw - 48 : 48;
        float cardValueX = cardTextX;
        Paint.Align cardAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
        drawText(c, activity.getString(R.string.total_balance_label), cardTextX, 156, 13, mutedColor, cardAlign);

        // The placeholder is shown when the view is empty, or when no dated total account exists
        // and every visible key is excluded. With no accounts at all, containsAll on an empty set
        // is true, so a missing total account also shows the placeholder.
        if (isEmptyState() || (totalAccount == null || totalAccount.timestamp <= 0) && excludedKeys.containsAll(visibleAccounts.keySet())) {
            drawText(c, activity.getString(R.string.total_empty_value), cardValueX, 208, 34, fgColor, cardAlign);
        } else {
            float maxTotalAmount = dw - 150;
            Paint.Align amountAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            if (balancesHidden) {
                drawText(c, "••••••", cardValueX, 208, 34, fgColor, amountAlign);
            } else {
                String amountText = totalBalanceText();
                String currencyLabel = CurrencyPrefs.currencyLabel(activity);
                float amountSize = 34f;
                float currencyGap = 10f;
                float currencyWidth = measureText(currencyLabel, 13);
                // Shrinks the bold amount by 1 pt, down to 16, until amount, a 10 dp gap and the
                // currency label fit in dw minus 150. Example: dw 400 allows 250. With a 30 dp
                // label, the amount must measure at most 210.
                while (amountSize > 16f && measureBoldText(amountText, amountSize) + currencyGap + currencyWidth > maxTotalAmount) {
                    amountSize -= 1f;
                }
                float amountDw = measureBoldText(amountText, amountSize);
                drawBoldText(c, amountText, cardValueX, 208, amountSize, fgColor, amountAlign);
                // The currency label follows the amount on its trailing side, so right-to-left
                // layouts subtract the measured width instead of adding it.
                float custom = rtl ? cardValueX - amountDw - currencyGap : cardValueX + amountDw + currencyGap;
                drawText(c, currencyLabel, custom, 206, 13, mutedColor, amountAlign);
            }
        }
        float centerX = dw / 2f;
        drawText(c, activity.getString(R.string.total_history_hint), centerX, 253, 11, mutedColor, Paint.Align.CENTER);
        // The eye icon is an outlined oval with a filled pupil. It turns the active colour while
        // auto-hide is on, and a diagonal stroke is added when balances are hidden.
        RectF eyeRect = rtl
                ? new RectF(45, 147, 75, 165)
                : new RectF(dw - 75, 147, dw - 45, 165);
        float dotX = rtl ? 60 : dw - 60;
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(2.5f);
        textPaint.setColor(balancesAutoHide ? activeColor : accentColor);
        c.drawOval(eyeRect, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(balancesAutoHide ? activeColor : accentColor);
        c.drawCircle(dotX, 156, 5, textPaint);
        if (balancesHidden) {
            textPaint.setColor(balancesAutoHide ? activeColor : accentColor);
            textPaint.setStrokeWidth(2.5f);
            if (rtl) {
                c.drawLine(43, 142, 77, 170, textPaint);
            } else {
                c.drawLine(dw - 77, 142, dw - 43, 170, textPaint);
            }
        }

        // The commitments card spans 284 to 354 dp. onTouchEvent opens commitments for taps in
        // exactly that band.
        if (smsReadable) {
            drawCard(c, 24, 284, cardR, 354, 18, panelColor);
            float colRight = dw - 48;
            // The two columns split the card at centerX with a 10 dp gutter on each side. Each
            // column's text is centred in its half, and ellipsized to the narrower half so both
            // sides stay symmetric.
            float leftColW = centerX - 10 - 48;
            float rightColW = colRight - centerX - 10;
            float cLeftColX = leftColW / 2f + 48;
            float cRightColX = rightColW / 2f + (centerX + 10);
            float leftSummaryX = rtl ? cRightColX : cLeftColX;
            float rightSummaryX = rtl ? cLeftColX : cRightColX;
            float cColW = Math.min(leftColW, rightColW);
            boolean jalali = UiFactory.getRegion((Context) activity) == 1;
            boolean persian = UiFactory.isPersian((Context) activity);
            // today holds the year at index 0 and the month at index 1 in the chosen calendar. The
            // card title names the current month.
            int[] today = CalendarConverter.toDateParts(System.currentTimeMillis(), jalali ? CalendarType.JALALI : CalendarType.GREGORIAN);
            String yearText = persian ? localizeDigits(String.valueOf(today[0])) : String.valueOf(today[0]);
            drawText(c, activity.getString(R.string.commitments_card_title, JalaliDate.monthName(today[1], jalali, persian) + " " + yearText), centerX, 306, 14, fgColor, Paint.Align.CENTER);
            // onDraw also triggers the summary fetch: once when nothing is ready, and again
            // whenever results are marked dirty. requestCommitmentSummary's own guards stop
            // repeats.
            if (commitmentsReady) {
                if (commitmentsDirty) requestCommitmentSummary();
            } else {
                requestCommitmentSummary();
            }
            Paint.Align cAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float cTextX = rtl ? colRight : 48;
            float emptyW = dw - 96;
            if (!commitmentsReady) {
                drawText(c, ellipsize(activity.getString(R.string.commitments_card_empty), 11, emptyW), cTextX, 327, 11, mutedColor, cAlign);
                drawText(c, ellipsize(activity.getString(R.string.commitments_card_empty_action), 10, emptyW), cTextX, 345, 10, mutedColor, cAlign);
            } else {
                LoadResult commitmentTotals = this.commitmentTotals;
                if (!hasCommitments) {
                    drawText(c, ellipsize(activity.getString(R.string.commitments_card_empty), 11, emptyW), cTextX, 327, 11, mutedColor, cAlign);
                    drawText(c, ellipsize(activity.getString(R.string.commitments_card_empty_action), 10, emptyW), cTextX, 345, 10, mutedColor, cAlign);
                } else {
                    // A vertical divider separates payable from receivable. Both amounts are drawn
                    // as absolute values, with colour carrying the direction.
                    textPaint.setColor(mutedColor); textPaint.setStrokeWidth(1f);
                    c.drawLine(centerX, 315, centerX, 343, textPaint);
                    drawText(c, ellipsize(activity.getString(R.string.commitments_remaining_payable), 10, cColW), leftSummaryX, 325, 10, mutedColor, Paint.Align.CENTER);
                    drawText(c, ellipsize(activity.getString(R.string.commitments_remaining_receivable), 10, cColW), rightSummaryX, 325, 10, mutedColor, Paint.Align.CENTER);
                    String payableText = balancesHidden
                            ? "••••••"
                            : CommitmentsActivity.formatCommitment(activity,
                                    UiFactory.isPersian((Context) activity),
                                    ((BigInteger) commitmentTotals.secondary).abs()) + " " + CurrencyPrefs.currencyLabel(activity);
                    drawText(c, ellipsize(payableText, 11, cColW),
                            leftSummaryX, 344, 11, UiFactory.colorOf((Context) activity, R.color.negative), Paint.Align.CENTER);
                    String receivableText = balancesHidden
                            ? "••••••"
                            : CommitmentsActivity.formatCommitment(activity,
                                    UiFactory.isPersian((Context) activity),
                                    ((BigInteger) commitmentTotals.primary).abs()) + " " + CurrencyPrefs.currencyLabel(activity);
                    drawText(c, ellipsize(receivableText, 11, cColW),
                            rightSummaryX, 344, 11, accentColor, Paint.Align.CENTER);
                }
            }
        }
        // The banner takes the commitments card's slot. Its top is 284 dp without the card and 354
        // dp with it, and is always 56 dp tall. onTouchEvent repeats this arithmetic for its tap
        // test.
        if (noSmsPermission) {
            float bannerT = (smsReadable ? 70f : 0f) + 284f;
            float bannerB = bannerT + 56f;
            float bannerRadius = 16;
            drawCard(c, 24, bannerT, cardR, bannerB, bannerRadius, warnBgColor);
            textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(1.2f); textPaint.setColor(warnColor);
            c.drawRoundRect(new RectF(24, bannerT, cardR, bannerB), bannerRadius, bannerRadius, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            float bannerTextX = rtl ? dw - 40 : 40;
            float bannerContentW = dw - 80;
            drawText(c, ellipsize(activity.getString(R.string.banner_stale_title), 13, bannerContentW), bannerTextX, 22 + bannerT, 13, warnColor, rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            drawText(c, ellipsize(activity.getString(R.string.banner_stale_action), 12, bannerContentW), bannerTextX, bannerT + 40, 12, warnColor, rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        // sectionOffset shifts the section title and list down to make room for whichever of the
        // card and banner are shown.
        float sectionY = 320f + UiFactory.sectionOffset(noSmsPermission, smsReadable), sectionTextX = rtl ? dw - 28 : 28;
        drawText(c, activity.getString(R.string.section_banks), sectionTextX, sectionY, 22, fgColor, hdrAlign);
        float rightX = rtl ? 28 : dw - 28; Paint.Align rightAlign = rtl ? Paint.Align.LEFT : Paint.Align.RIGHT;
        drawText(c, sortLabel(), rightX, sectionY, 14, accentColor, rightAlign);
        // The usable bottom in dp keeps 32 dp clear above the bottom inset. The list clip stops
        // another 42 dp higher, leaving the footer band. That 74 dp total matches the list limit
        // in onTouchEvent.
        float desiredBottom = (getHeight() - resolvedTop - resolvedBottom) / density - 32;
        float listTop = 352f + UiFactory.sectionOffset(noSmsPermission, smsReadable);
        float footerH = 42;
        float clipBottom = desiredBottom - footerH;
        c.save();
        c.clipRect(0, listTop, (float) dw, clipBottom);
        // Rows are laid out in content coordinates from listTop. Subtracting scrollOffset moves
        // them up, and the clip hides anything scrolled above listTop.
        float rowTop = listTop - scrollOffset, rowCardR = dw - 24;
        if (visibleAccounts.isEmpty()) {
            drawCard(c, 24, rowTop, rowCardR, rowTop + 96, 22, panelColor);
            drawText(c, ellipsize(statusText, 15, dw - 96), rtl ? dw - 48 : 48, rowTop + 56, 15, mutedColor, hdrAlign);
        } else {
            // Amount column width is 38 percent of the width, kept within 115..150 dp. Example: dw
            // 360 gives 136.8 dp. dw 500 would give 190, capped to 150.
            float amountW = Math.min(150, Math.max(115, dw * 0.38f));
            float amountX = dw - 60;
            float amountLeft = amountX - amountW;
            float iconX = rtl ? dw - 55 : 55;
            float left = rtl ? dw - 88 : 88;
            // In right-to-left layouts the amount is anchored 60 dp from the left and
            // left-aligned. amountLeft keeps its left-to-right value and is mirrored where needed.
            if (rtl) {
                amountX = 60;
            }
            float menuDotX = rtl ? 36 : dw - 36;
            Paint.Align textAlign = rtl ? Paint.Align.RIGHT : Paint.Align.LEFT;
            Paint.Align amountAlign = rtl ? Paint.Align.LEFT : Paint.Align.RIGHT;
            ArrayList rows = buildRows();
            int size = rows.size();
            int index = 0;
            while (index < size) {
                ValueRecord entry = (ValueRecord) rows.get(index);
                index++;
                // isIncome drives all the excluded styling below: background colour, muted name,
                // strike-through amount and the excluded label.
                boolean isExcluded = entry.isIncome;
                AccountBalance accountRecord = entry.account;
                String accountName = accountRecord.account;
                // scale holds the row's content-space top, the same value rowAt compares against.
                float rowY = entry.scale - scrollOffset;
                String label = AmountFormatter.bankDisplayName(activity, entry.label);
                float bodyW = amountLeft - 100;
                String accountLayout = ellipsize(label, 17, Math.max(40, bodyW));
                // Excluded rows never get a stale badge. Staleness is decided by CashLock.isStale
                // from the account's lastUpdated.
                boolean isStale = !isExcluded && CashLock.isStale(activity, accountRecord.timestamp);
                drawCard(c, 24, rowY, rowCardR, 82 + rowY, 20, isExcluded ? bgColor : panelColor);
                String bankId = entry.label;
                float rowContentY = rowY + 41;
                // Badge ring — bank-logo glyph when known, coloured initials otherwise.
                int logoRes = BankIconResolver.resolve(bankId);
                // A zero resource id means no logo. The fallback is a rounded square coloured from
                // a palette with white initials.
                if (logoRes != 0) {
                    Drawable logo = getResources().getDrawable(logoRes, activity.getTheme());
                    logo.setBounds((int) (iconX - 16), (int) (rowContentY - 16),
                            (int) (iconX + 16), (int) (rowContentY + 16));
                    logo.draw(c);
                } else {
                    int[] palette = AvatarUtils.palette;
                    drawCard(c, iconX - 18, rowContentY - 18, iconX + 18, rowContentY + 18, 12,
                            palette[Math.floorMod(bankId.hashCode(), palette.length)]);
                    drawText(c, AvatarUtils.initialsOf(bankId), iconX, rowContentY + 5, 11, -1, Paint.Align.CENTER);
                }

                textPaint.setColor(mutedColor);
                // Three dots 4.5 dp apart mark the per-row menu column that onTouchEvent treats as
                // the menu target.
                for (int dot = -1; dot <= 1; dot++) {
                    c.drawCircle(menuDotX, dot * 4.5f + rowContentY, 1.8f, textPaint);
                }
                drawText(c, accountLayout, left, rowY + 36, 17, isExcluded ? mutedColor : fgColor, textAlign);
                // badgeMode 1 puts the badge on the name line after the name. Mode 2 puts it under
                // the name, which is allowed only when the row has no account line. Mode 0 drops
                // it when neither fits.
                if (isStale) {
                    int days = CashLock.staleDays(activity, accountRecord.timestamp);
                    // rowRight is the limit the badge must not cross, 4 dp inside the amount
                    // column. Example, left to right: dw 400 gives amountLeft 190 and a limit of
                    // 186. A 60 dp name plus 8 dp gap plus 50 dp badge from x 88 ends at 206, so
                    // mode 1 fails.
                    float rowRight = rtl ? dw - amountLeft + 4 : amountLeft - 4;
                    boolean isCollectorAccount = accountName == null;
                    String badgeLabel = getResources().getQuantityString(R.plurals.stale_days, days, days);
                    float badgeW = measureText(badgeLabel, 11) + 12;
                    float nameWidth = measureText(accountLayout, 17);
                    int badgeMode;
                    if (textAlign == Paint.Align.LEFT) {
                        if (left + nameWidth + 8 + badgeW <= rowRight) {
                            badgeMode = 1;
                        } else if (isCollectorAccount && left + badgeW <= rowRight) {
                            badgeMode = 2;
                        } else {
                            badgeMode = 0;
                        }
                    } else if (left - nameWidth - 8 - badgeW >= rowRight) {
                        badgeMode = 1;
                    } else if (isCollectorAccount && left - badgeW >= rowRight) {
                        badgeMode = 2;
                    } else {
                        badgeMode = 0;
                    }
                    if (badgeMode != 0) {
                        float borderLeft;
                        if (textAlign == Paint.Align.LEFT) {
                            borderLeft = badgeMode == 1 ? left + nameWidth + 8 : left;
                        } else {
                            borderLeft = badgeMode == 1 ? left - nameWidth - 8 - badgeW : left - badgeW;
                        }
                        // The badge top sits 21 dp into the row for the name line, or 45 dp for
                        // the line below it. Either way it is an 18 dp tall pill with fully
                        // rounded ends.
                        float borderTop = rowY + (badgeMode == 1 ? 21 : 45);
                        RectF border = new RectF(borderLeft, borderTop, badgeW + borderLeft, borderTop + 18);
                        textPaint.setStyle(Paint.Style.STROKE);
                        textPaint.setStrokeWidth(1f);
                        textPaint.setColor(mutedColor);
                        c.drawRoundRect(border, 9, 9, textPaint);
                        textPaint.setStyle(Paint.Style.FILL);
                        drawText(c, badgeLabel, borderLeft + 6,
                                borderTop + 12, 11, mutedColor, Paint.Align.LEFT);
                    }
                }
                if (isExcluded) {
                    long amount = entry.timestamp;
                    float amountY = rowY + 35;
                    if (balancesHidden) {
                        drawText(c, "••••••", amountX, amountY, 17, fgColor, amountAlign);
                    } else {
                        String amountTextLayout = CurrencyPrefs.formatAmount(activity, amount);
                        float amountTextWidth = 17;
                        // Both amount branches shrink the bold amount from 17 pt, down to 10,
                        // until it fits the amount column.
                        while (amountTextWidth > 10 && measureBoldText(amountTextLayout, amountTextWidth) > amountW) {
                            amountTextWidth -= 1;
                        }
                        drawBoldText(c, amountTextLayout, amountX, amountY, amountTextWidth, accentColor, amountAlign);
                        drawText(c, CurrencyPrefs.currencyLabel(activity), amountX, amountY + 19, 11, mutedColor, amountAlign);
                        float amountWidth = measureBoldText(amountTextLayout, amountTextWidth);
                        // The strike-through spans exactly the drawn amount, measured at the
                        // shrunk size. Its end points depend on which side the text is aligned to.
                        float strikeLeft = amountAlign == Paint.Align.RIGHT ? amountX - amountWidth : amountX;
                        float strikeRight = amountAlign == Paint.Align.RIGHT ? amountX : amountX + amountWidth;
                        textPaint.setColor(mutedColor);
                        textPaint.setStrokeWidth(2f);
                        c.drawLine(strikeLeft, amountY - 5, strikeRight, amountY - 5, textPaint);
                    }
                    drawText(c, activity.getString(R.string.excluded_label), left, rowY + 68, 11, mutedColor, textAlign);
                } else {
                    long timestamp = entry.timestamp;
                    float amountY = rowY + 35;
                    // Stale included balances are drawn muted instead of accent so outdated
                    // figures stand out.
                    int amountColor = isStale ? mutedColor : accentColor;
                    if (balancesHidden) {
                        drawText(c, "••••••", amountX, amountY, 17, fgColor, amountAlign);
                    } else {
                        String amountTextLayout = CurrencyPrefs.formatAmount(activity, timestamp);
                        float amountTextWidth = 17;
                        while (amountTextWidth > 10 && measureBoldText(amountTextLayout, amountTextWidth) > amountW) {
                            amountTextWidth -= 1;
                        }
                        drawBoldText(c, amountTextLayout, amountX, amountY, amountTextWidth, amountColor, amountAlign);
                        drawText(c, CurrencyPrefs.currencyLabel(activity), amountX, amountY + 19, 11, mutedColor, amountAlign);
                    }
                    // Only rows with an account name get the second line. When balances are hidden
                    // it is masked too.
                    if (accountName != null) {
                        String accountText = balancesHidden ? "••••••" : activity.getString(R.string.account_label) + " " + localizeDigits(accountName);
                        drawText(c, ellipsize(accountText, 12, Math.max(40, bodyW)), left, rowY + 60, 12, mutedColor, textAlign);
                    }
                }
            }
        }
        // Ends the list clip. The footer and spinner below may draw outside the list area.
        c.restore();

        textPaint.setTextSize(13f);
        String foAbout = activity.getString(R.string.footer_about), foDisplay = activity.getString(R.string.footer_display);
        String foData = activity.getString(R.string.footer_data), foReport = activity.getString(R.string.footer_report);
        float abW = measureText(foAbout, 13), diW = measureText(foDisplay, 13), dtW = measureText(foData, 13);
        float rpW = measureText(foReport, 13), sep1 = measureText("  ·  ", 13);
        float totalFooter = abW + diW + dtW + rpW + sep1 * 3;
        // Footer links shrink together but never grow. Example: links and separators totalling 300
        // dp on a 320 dp view give a scale of 256/300, about 0.853. The text is then about 11.1
        // pt, and the centred run starts at x 32.
        float availableFooter = Math.min(1f, (dw - 64f) / totalFooter);
        float footerX = (dw - totalFooter * availableFooter) / 2f;
        float footerY = desiredBottom + 4;
        float fsScale = availableFooter * 13f;
        if (!rtl) {
            // Left to right: Report · Data · Display · About.
            reportLeft = footerX;
            drawText(c, foReport, footerX, footerY, fsScale, accentColor, Paint.Align.LEFT);
            reportRight = footerX + rpW * availableFooter;
            footerX += rpW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            dataLeft = footerX;
            drawText(c, foData, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            dataRight = footerX + dtW * availableFooter;
            footerX += dtW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            displayLeft = footerX;
            drawText(c, foDisplay, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            displayRight = footerX + diW * availableFooter;
            footerX += diW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            aboutLeft = footerX;
            drawText(c, foAbout, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            aboutRight = footerX + abW * availableFooter;
        } else {
            // Right to left: About · Display · Data · Report, drawn from the left edge.
            aboutLeft = footerX;
            drawText(c, foAbout, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            aboutRight = footerX + abW * availableFooter;
            footerX += abW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            displayLeft = footerX;
            drawText(c, foDisplay, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            displayRight = footerX + diW * availableFooter;
            footerX += diW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            dataLeft = footerX;
            drawText(c, foData, footerX, footerY, fsScale, purpleColor, Paint.Align.LEFT);
            dataRight = footerX + dtW * availableFooter;
            footerX += dtW * availableFooter;
            drawText(c, "  ·  ", footerX, footerY, fsScale, mutedColor, Paint.Align.LEFT);
            footerX += sep1 * availableFooter;
            reportLeft = footerX;
            drawText(c, foReport, footerX, footerY, fsScale, accentColor, Paint.Align.LEFT);
            reportRight = footerX + rpW * availableFooter;
        }
        // footerTop is the footer baseline zone that onTouchEvent checks, from 20 dp above to 24
        // dp below it.
        footerTop = desiredBottom;
        // The spinner is skipped once nearly transparent. Its disc scales from 0.62 to 1 with
        // alpha and sits 58 dp below the pull distance.
        if (spinnerRunning && spinnerAlpha > 0.02f) {
            float spinnerY = pullDistance + 58, spinnerRadius = Math.min(1f, spinnerAlpha) * 0.38f + 0.62f;
            int spinnerAlphaByte = (int) (Math.min(1f, spinnerAlpha) * 255);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(bgColor); textPaint.setAlpha(spinnerAlphaByte);
            c.drawCircle(centerX, spinnerY, spinnerRadius * 17, textPaint);
            textPaint.setColor(accentColor);
            c.save();
            c.translate(centerX, spinnerY); c.scale(spinnerRadius, spinnerRadius); c.rotate(spinnerRotation);
            textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeWidth(2.2f);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            Path arc = new Path();
            // The arc starts at the top and sweeps 300 degrees, ending at 210 degrees. The arrow
            // head is built at that same 210 degree point so it caps the arc's end.
            arc.addArc(new RectF(-8.5f, -8.5f, 8.5f, 8.5f), -90, 300);
            c.drawPath(arc, textPaint);
            float startAngle = (float) Math.toRadians(210), endAngle = (float) Math.toRadians(300), nextAngle = (float) Math.toRadians(390);
            float angleX = (float) Math.cos(startAngle) * 8.5f, angleY = (float) Math.sin(startAngle) * 8.5f;
            Path arrow = new Path();
            arrow.moveTo((float) (Math.cos(endAngle) * 5.2f + angleX * 0.86f), (float) (Math.sin(endAngle) * 5.2f + 0.86f * angleY));
            arrow.lineTo((float) (Math.cos(nextAngle) * 3.4f + angleX), (float) (Math.sin(nextAngle) * 3.4f + angleY));
            arrow.lineTo((float) (angleX - Math.cos(nextAngle) * 3.4f), (float) (angleY - Math.sin(nextAngle) * 3.4f));
            arrow.close();
            textPaint.setStyle(Paint.Style.FILL); textPaint.setStrokeWidth(0f);
            c.drawPath(arrow, textPaint);
            c.restore();
            // Alpha and stroke cap are restored because textPaint is shared with every text draw
            // in the next frame.
            textPaint.setAlpha(255);
            textPaint.setStrokeCap(Paint.Cap.BUTT);
        }
        // Spoken description: the placeholder when empty, a masked phrase when hidden, otherwise
        // the total with its currency. It is followed by the status line and a stale-account
        // count.
        String baseDesc = isEmptyState() ? activity.getString(R.string.total_empty_value) : balancesHidden ? activity.getString(R.string.accessibility_total_masked) : totalBalanceText() + " " + CurrencyPrefs.currencyLabel(activity);
        // The stale count includes the total account plus each non-excluded visible account that
        // CashLock.isStale reports as stale.
        int staleCount = totalAccount != null && CashLock.isStale(activity, totalAccount.timestamp) ? 1 : 0;
        for (Object desc : visibleAccounts.keySet()) {
            if (!CashLock.isExcluded(excludedKeys, (String) desc)
                    && CashLock.isStale(activity, ((AccountBalance) visibleAccounts.get(desc)).timestamp)) {
                staleCount++;
            }
        }
        String staleDesc = staleCount > 0
                ? " " + getResources().getQuantityString(
                R.plurals.accessibility_stale_note, staleCount, staleCount)
                : "";
        baseDesc = activity.getString(R.string.accessibility_total_balance, baseDesc)
                + " " + statusLine() + "." + staleDesc;
        // Set only when the text changes, so an unchanged description is not reassigned on every
        // frame.
        if (!baseDesc.equals(getContentDescription())) {
            setContentDescription(baseDesc);
        }
        // Matches the first save at the top, undoing the inset translate and density scale.
        c.restore();
    }

    /**
     * Converts touches to dp below the top inset, matching onDraw. desiredBottom here lacks
     * onDraw's 32 dp margin, so its minus-74 list limit equals onDraw's clip bottom.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean rtl = isRtl();
        int resolvedTop = insetTop;
        int resolvedBottom = insetBottom;
        if (resolvedTop == 0 && resolvedBottom == 0 && getRootWindowInsets() != null) {
            resolvedTop = getRootWindowInsets().getSystemWindowInsetTop();
            resolvedBottom = getRootWindowInsets().getSystemWindowInsetBottom();
        }
        float rawX = event.getX();
        float x = rawX / density;
        float y = (event.getY() - resolvedTop) / density;
        float desiredBottom = (getHeight() - resolvedTop - resolvedBottom) / density;
        // The tracker is obtained at the top of every event, so the cancel branch below always
        // finds it non-null.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        int action = event.getAction();
        // A new touch cancels any pull spinner and stops an ongoing fling, so the finger takes
        // over immediately.
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(frameTick);
            spinnerRunning = false;
            spinnerAnimating = false;
            spinnerSettled = false;
            spinnerAlpha = 0f;
            pullProgress = 0f;
            pullDistance = 0f;
            invalidate();
            scroller.forceFinished(true);
            velocityTracker.clear();
            touchDownY = y;
            touchStartY = y;
            scrolled = false;
            float lockX = !isRtl() ? getWidth() / density - 40 : 40;
            int zone;
            // The lock target is a 48 dp wide band from 28 to 80 dp high. The eye target is
            // checked only between 135 and 185 dp.
            if (y >= 28 && y <= 80 && Math.abs(x - lockX) <= 24) {
                zone = 1;
            } else if (!(y < 135) && !(y > 185)) {
                float eyeX = isRtl() ? 60 : getWidth() / density - 60;
                // The eye hit box reaches 30 dp toward the screen centre but only 15 dp toward the
                // edge, in both directions.
                if (rtl ? x >= eyeX - 15 && x <= eyeX + 30 : x >= eyeX - 30 && x <= eyeX + 15) {
                    zone = 2;
                } else {
                    zone = 0;
                }
            } else {
                zone = 0;
            }
            touchZone = zone;
            lockPressed = zone == 1;
            eyePressed = zone == 2;
            // The total card press covers 120 to 270 dp, the card's drawn extent, whenever no
            // header target matched.
            cardPressed = zone == 0 && y >= 120 && y <= 270;
            lockLongFired = false;
            eyeLongFired = false;
            cardLongFired = false;
            rowLongFired = false;
            pressedRow = null;
            handler.removeCallbacks(lockLongPressTask);
            handler.removeCallbacks(eyeLongPressTask);
            handler.removeCallbacks(cardLongPressTask);
            handler.removeCallbacks(rowLongPressTask);
            // Each target gets its own long-press delay, 480 ms for the lock and 500 ms otherwise.
            // A lift or a drag before then cancels it.
            if (lockPressed) {
                handler.postDelayed(lockLongPressTask, 480);
                return true;
            }
            if (eyePressed) {
                handler.postDelayed(eyeLongPressTask, 500);
                return true;
            }
            if (cardPressed) {
                handler.postDelayed(cardLongPressTask, 500);
                return true;
            }
            float bankListStart = 352f + UiFactory.sectionOffset(noSmsPermission, smsReadable);
            // Row long-press is not armed over the trailing 56 dp menu column or in the gap
            // between rows, where rowAt returns null.
            if (y >= bankListStart && y < desiredBottom - 74 && (rtl ? x >= 56 : x <= getWidth() / density - 56)) {
                ValueRecord pressed = rowAt(y + scrollOffset);
                if (pressed != null) {
                    pressedRow = pressed;
                    handler.postDelayed(rowLongPressTask, 500);
                    return true;
                }
            }
            // Returning true on every down keeps the rest of the gesture coming to this view.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Pulling only begins at the very top of the list with the finger below its start
            // point.
            if (scrollOffset == 0 && y > touchStartY) {
                spinnerRunning = true;
                spinnerAnimating = false;
                spinnerSettled = false;
                float deltaY = Math.max(0, y - touchStartY);
                float pullLimit = 44;
                // The pull is 1:1 up to 44 dp, then damped to 35 percent. Example: a 100 dp drag
                // gives 44 + 56 × 0.35 = 63.6 dp, full progress, full alpha and 180 degrees of
                // rotation.
                pullDistance = deltaY <= pullLimit ? deltaY : (deltaY - pullLimit) * 0.35f + pullLimit;
                pullProgress = Math.min(1f, deltaY / 55);
                spinnerAlpha = Math.min(1f, deltaY / 14);
                spinnerRotation = pullProgress * 180f;
                invalidate();
            }
            // Movement over 3 dp turns the gesture into a drag. It cancels every pending
            // long-press and press state, so the lift is handled as a scroll or fling, not a tap.
            if (Math.abs(y - touchDownY) > 3) {
                scrolled = true;
                scroller.forceFinished(true);
                handler.removeCallbacks(lockLongPressTask);
                handler.removeCallbacks(eyeLongPressTask);
                handler.removeCallbacks(cardLongPressTask);
                handler.removeCallbacks(rowLongPressTask);
                lockPressed = false;
                eyePressed = false;
                cardPressed = false;
                pressedRow = null;
                touchZone = 0;
                // Rows are rebuilt first so contentHeight, and with it the scroll limit, reflects
                // the current accounts.
                buildRows();
                // Moving the finger up makes y smaller, which adds to the offset and reveals rows
                // further down.
                scrollOffset = Math.max(0, Math.min(maxScrollOffset(), scrollOffset + touchDownY - y));
                touchDownY = y;
                invalidate();
                return true;
            }
            return true;
        }
        // A cancelled gesture drops the spinner, the fling, every pending long-press and every
        // pressed flag, and recycles the tracker.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(frameTick);
            spinnerRunning = false;
            spinnerAnimating = false;
            spinnerSettled = false;
            spinnerAlpha = 0f;
            pullProgress = 0f;
            pullDistance = 0f;
            invalidate();
            velocityTracker.recycle();
            velocityTracker = null;
            scroller.forceFinished(true);
            handler.removeCallbacks(lockLongPressTask);
            handler.removeCallbacks(eyeLongPressTask);
            handler.removeCallbacks(cardLongPressTask);
            handler.removeCallbacks(rowLongPressTask);
            lockLongFired = false;
            eyeLongFired = false;
            cardLongFired = false;
            rowLongFired = false;
            lockPressed = false;
            eyePressed = false;
            cardPressed = false;
            pressedRow = null;
            return true;
        }
        // Only a lift remains to handle. Pointer events for extra fingers fall through here
        // unprocessed.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        handler.removeCallbacks(lockLongPressTask);
        handler.removeCallbacks(eyeLongPressTask);
        handler.removeCallbacks(cardLongPressTask);
        handler.removeCallbacks(rowLongPressTask);
        // A lift after a long press has already fired only clears that press, so no tap action
        // also runs.
        if (lockLongFired) {
            lockLongFired = false;
            lockPressed = false;
            return true;
        }
        if (eyeLongFired) {
            eyeLongFired = false;
            eyePressed = false;
            return true;
        }
        if (cardLongFired) {
            cardLongFired = false;
            cardPressed = false;
            return true;
        }
        if (rowLongFired) {
            rowLongFired = false;
            pressedRow = null;
            return true;
        }
        if (!scrolled) {
            // Footer links get 10 dp of slop on each side, measured against the bounds recorded by
            // the last onDraw.
            if (y > footerTop - 20 && y < footerTop + 24) {
                if (x >= aboutLeft - 10 && x <= aboutRight + 10) {
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                } else if (x >= displayLeft - 10 && x <= displayRight + 10) {
                    MainActivity.showDisplaySettings(activity);
                } else if (x >= dataLeft - 10 && x <= dataRight + 10) {
                    MainActivity.showDataDialog(activity);
                } else if (x >= reportLeft - 10 && x <= reportRight + 10) {
                    activity.startActivity(new Intent(activity, ScanDiagnosticsActivity.class));
                }
            } else if (touchZone == 1) {
                activity.lockNow();
            } else if (touchZone == 2) {
                // Toggling the eye persists the hidden state. The constructor still forces it
                // hidden again when auto-hide is on.
                balancesHidden = !balancesHidden;
                activity.getSharedPreferences("balance_preferences", 0)
                        .edit().putBoolean("balances_hidden", balancesHidden).apply();
                invalidate();
            } else if (smsReadable && y >= 284 && y <= 354) {
                activity.startActivity(new Intent(activity, CommitmentsActivity.class));
            } else {
                // The banner top repeats onDraw's arithmetic: 284 dp, or 354 dp when the
                // commitments card is shown.
                float bannerT = (smsReadable ? 70f : 0f) + 284f;
                float sectionY = 320f + UiFactory.sectionOffset(noSmsPermission, smsReadable);
                float bankListStart = 352f + UiFactory.sectionOffset(noSmsPermission, smsReadable);
                if (noSmsPermission && y >= bannerT && y <= bannerT + 56) {
                    activity.requestSmsPermission();
                } else if (y >= 120 && y <= 270) {
                    activity.startActivity(new Intent(activity, HistoryActivity.class));
                } else if (y > sectionY - 30 && y < sectionY + 30 && (rtl ? x < 150 : x > getWidth() / density - 150)) {
                    showSortDialog();
                } else if (y >= bankListStart && y < desiredBottom - 74) {
                    // On an empty list the placeholder card acts as a button: it opens app
                    // settings when READ_SMS is missing, or starts a user refresh otherwise.
                    if (visibleAccounts.isEmpty()) {
                        if (activity.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                            activity.openAppSettings();
                            return true;
                        }
                        refresh(false, false, false);
                        return true;
                    }
                    ValueRecord row = rowAt(y + scrollOffset);
                    if (row != null) {
                        String rowLabel = row.label;
                        // The menu column is 40 dp wide, 16 to 56 dp from the trailing edge,
                        // matching the dots drawn at 36 dp.
                        boolean menuTap = rtl
                                ? x >= 16 && x <= 56
                                : x >= getWidth() / density - 56 && x <= getWidth() / density - 16;
                        if (menuTap) {
                            showAccountMenu(row.currency, rowLabel, row.timestamp);
                        } else {
                            Intent historyIntent = new Intent(activity, HistoryActivity.class);
                            // Row taps open history filtered by the row's bank label, plus its
                            // account name when the row has one.
                            historyIntent.putExtra("bank_filter", rowLabel);
                            String accountName = row.account.account;
                            if (accountName != null) historyIntent.putExtra("account_filter", accountName);
                            activity.startActivity(historyIntent);
                        }
                    }
                }
            }
            // performClick runs only for taps, so accessibility click handling and click listeners
            // see the same taps the view acts on.
            super.performClick();
            return true;
        }
        // From here the gesture was a drag. The lift either flings, triggers pull-to-refresh, or
        // settles the spinner, in that order.
        float deltaY = y - touchStartY;
        float releaseVelocity;
        if (velocityTracker != null) {
            // Velocity is measured in px per second, capped at 20000, then converted to dp to
            // match scrollOffset.
            velocityTracker.computeCurrentVelocity(1000, 20000);
            releaseVelocity = velocityTracker.getYVelocity() / density;
            velocityTracker.recycle();
            velocityTracker = null;
        } else {
            releaseVelocity = 0;
        }
        float minFling = ViewConfiguration.get(activity).getScaledMinimumFlingVelocity() / density;
        // A fling needs room in its direction. At the top a fast downward swipe fails
        // scrollingDown and falls through to the pull check.
        boolean scrollingUp = releaseVelocity < 0 && scrollOffset < maxScrollOffset();
        boolean scrollingDown = releaseVelocity > 0 && scrollOffset > 0;
        if ((scrollingUp || scrollingDown) && Math.abs(releaseVelocity) >= minFling) {
            buildRows();
            // Velocity is negated because content offset grows as the finger moves up. Bounds are
            // 0..maxScrollOffset in dp, and computeScroll animates it from here.
            scroller.fling(0, Math.round(scrollOffset), 0, -Math.round(releaseVelocity),
                    0, 0, 0, Math.round(maxScrollOffset()), 0, 0);
            invalidate();
            settleSpinner();
            return true;
        }
        // Pulling more than 55 dp at the top, the point where pullProgress reaches 1, starts a
        // user-initiated refresh.
        if (deltaY > 55 && scrollOffset == 0) {
            startSpinner();
            refresh(false, false, false);
            return true;
        }
        if (spinnerRunning) settleSpinner();
        return true;
    }

    public final void refresh(boolean resetParsers, boolean forceReset, boolean notify) {
        runRefresh(resetParsers, forceReset, notify, false, false);
    }

    /**
     * notify false marks a user-initiated request. resetParsers and rereadSms show progress
     * dialogs. forceReset is only passed through to the worker, or queued as a scan. silent is
     * forwarded to the RefreshTask unchanged.
     */
    public final void runRefresh(boolean resetParsers, boolean forceReset, boolean notify, boolean rereadSms, boolean silent) {
        MainActivity mainActivity = activity;
        if (!notify) {
            BankIndex.warm();
            mainActivity.awaitingRefresh = true;
        }
        // While a run is active, flags are merged, so several requests collapse into one follow-up
        // run after onRefreshComplete. A user request still gets immediate spinner feedback.
        if (loading) {
            refreshQueued = true;
            resetQueued |= resetParsers;
            queuedScan |= forceReset;
            queuedReread |= rereadSms;
            queuedNotify |= !notify && !resetParsers;
            if (!notify && !resetParsers) {
                userInitiated = true;
                startSpinner();
                if (activity.balanceController != null) {
                    activity.balanceController.updateContent();
                }
            }
            return;
        }
        // A real run starts, so any queued state has now been consumed.
        queuedReread = false;
        queuedScan = false;
        resetQueued = false;
        queuedNotify = false;
        refreshQueued = false;
        userInitiated = !notify && !resetParsers;
        if (userInitiated) showSpinner();
        // Without READ_SMS a separate task runs instead of the SMS scan. loading is still set, so
        // later requests queue behind it.
        if (mainActivity.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            loading = true;
            if (activity.balanceController != null) activity.balanceController.updateContent();
            if (resetParsers) activity.showProgress(activity.getString(R.string.reset_progress));
            new Thread(new NoPermissionRefreshTask(this, notify, resetParsers)).start();
            return;
        }
        loading = true;
        // Background refreshes with notify true keep the current status text, so the list
        // placeholder does not flicker to the refreshing message.
        if (!notify) {
            statusText = activity.getString(R.string.status_refreshing);
            invalidate();
        }
        if (activity.balanceController != null) activity.balanceController.updateContent();
        String noSmsMessage = activity.getString(R.string.status_no_sms_found);
        String scanCheckedMessage = activity.getString(R.string.scan_inbox_checked);
        // A LoadResult is created only for parser resets and SMS rereads. Plain refreshes pass
        // null.
        LoadResult scanSummary = !resetParsers && !rereadSms
                ? null : new LoadResult(activity, new long[]{0});
        // enrichAfterLoad is passed to the worker only when the list is currently empty and no
        // reset is requested.
        boolean enrichAfterLoad = !resetParsers && visibleAccounts.isEmpty();
        SmsOnboarding counterRef;
        // The shared counter holder is read under its class lock, and that instance is handed to
        // the worker thread.
        synchronized (SmsOnboarding.class) {
            counterRef = SmsOnboarding.instance;
        }
        if (resetParsers) activity.showProgress(activity.getString(R.string.reset_progress));
        else if (rereadSms) activity.showProgress(activity.getString(R.string.scan_reread_action));
        new Thread(new RefreshTask(this, counterRef, silent, resetParsers, scanSummary, forceReset, enrichAfterLoad, notify, rereadSms, noSmsMessage, scanCheckedMessage)).start();
    }

    /**
     * When no spinner is running, this only zeroes the pull values. Otherwise it marks the spinner
     * settled and restarts the 16 ms frame tick.
     */
    public final void settleSpinner() {
        if (!spinnerRunning) {
            spinnerAlpha = 0f;
            pullProgress = 0f;
            pullDistance = 0f;
            return;
        }
        spinnerAnimating = false;
        spinnerSettled = true;
        handler.removeCallbacks(frameTick);
        handler.postDelayed(frameTick, 16);
    }

    /**
     * Draws with textPaint's current style, so callers must leave it in FILL to get a solid card.
     */
    public final void drawCard(Canvas c, float l, float t, float r, float b, float radius, int color) {
        textPaint.setColor(color);
        c.drawRoundRect(new RectF(l, t, r, b), radius, radius, textPaint);
    }

    /**
     * Expects a content-space y, screen y plus scrollOffset. Each row covers 82 dp of its 96 dp
     * slot, so the 14 dp gaps return null. It rebuilds rows on every call, refreshing
     * contentHeight as a side effect.
     */
    public final ValueRecord rowAt(float y) {
        for (Object o : buildRows()) {
            ValueRecord row = (ValueRecord) o;
            float top = row.scale;
            if (y >= top && y < top + 82) return row;
        }
        return null;
    }

    public final void showAccountMenu(String currency, String requestCode, long balance) {
        String currencyItem = AmountFormatter.bankDisplayName(activity, requestCode);
        // The first item reads Include when the normalized key is already excluded, and Exclude
        // otherwise. The listener receives the key, display name and balance to act on the chosen
        // item.
        boolean pin = excludedKeys.contains(KeyBuilder.normalizeKey(currency));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(currencyItem)
                .setItems(new String[]{
                        activity.getString(pin ? R.string.action_include : R.string.action_exclude),
                        activity.getString(R.string.action_copy_balance),
                        activity.getString(R.string.figure_title),
                }, new AccountMenuListener(this, currency, currencyItem, balance))
                .create();
        activity.showDialog(dialog);
    }

    public final void copyBalance(String t, BigInteger bal, boolean isApnSetting) {
        // Hidden balances are never copied; the user is told to unmask first.
        if (balancesHidden) {
            Toast.makeText(activity, (CharSequence) activity.getString(R.string.toast_unmask_to_copy), Toast.LENGTH_SHORT).show();
            return;
        }
        Context ctx = activity;
        ClipboardManager manager = (ClipboardManager) ctx.getSystemService("clipboard");
        // With no clipboard nothing is copied, so no copied toast shows.
        if (manager == null) {
            return;
        }
        BigInteger rial = bal;
        // Example: with toman selected and bal 12345, the plain copy is "1234", because integer
        // division drops the last digit.
        if ("toman".equals(CurrencyPrefs.readCurrency(ctx))) {
            rial = bal.divide(BigInteger.TEN);
        }
        String amount = rial.toString();
        if (isApnSetting) {
            // With isApnSetting the last digit becomes a decimal instead. For toman, 12345 gives
            // "1234.5" and 120 gives "12". Other currencies copy the integer unchanged. Zero is
            // replaced by a scale-0 zero so it prints as "0".
            BigDecimal decimalAmount = new BigDecimal(bal, "toman".equals(CurrencyPrefs.readCurrency(ctx)) ? 1 : 0);
            amount = (decimalAmount.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimalAmount.stripTrailingZeros()).toPlainString();
        }
        ClipData clip = ClipData.newPlainText(t, amount);
        // From API 33 the clip is flagged sensitive, which keeps the system clipboard preview from
        // showing the amount.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        manager.setPrimaryClip(clip);
        Toast.makeText(activity, (CharSequence) activity.getString(R.string.toast_copied_balance, t), Toast.LENGTH_SHORT).show();
        // Any earlier pending task is removed, so only the latest copy's task runs, 15 s later,
        // with this manager and amount.
        if (clipboardClearTask != null) handler.removeCallbacks(clipboardClearTask);
        clipboardClearTask = new DeferredTask(this, manager, amount, 6);
        handler.postDelayed(clipboardClearTask, 15000);
    }

    public DeferredTask clipboardClearTask;

    /**
     * Stored sort modes, persisted under sort_mode. sortLabel shows any other value as the generic
     * sort action.
     */
    private static final int SORT_BALANCE_DESC = 1;
    private static final int SORT_BALANCE_ASC = 2;
    private static final int SORT_TIME_DESC = 3;
    private static final int SORT_TIME_ASC = 4;

    /** Sort menu: one entry for sorting by balance, one for sorting by date. */
    public final void showSortDialog() {
        // Each dialog entry names the reverse of the active ordering, or a neutral prompt when the
        // other axis is active. The listener receives which descending mode is current so it can
        // choose the next mode.
        boolean filterPrepare = sortMode == SORT_BALANCE_DESC;
        boolean balanceAsc = sortMode == SORT_BALANCE_ASC;
        boolean timeDesc = sortMode == SORT_TIME_DESC;
        boolean timeAsc = sortMode == SORT_TIME_ASC;
        String balLabel = filterPrepare ? activity.getString(R.string.sort_balance_high_reverse)
                : balanceAsc ? activity.getString(R.string.sort_balance_low_reverse)
                : activity.getString(R.string.sort_balance_prompt);
        String dateLabel = timeDesc ? activity.getString(R.string.sort_date_recent_reverse)
                : timeAsc ? activity.getString(R.string.sort_date_oldest_reverse)
                : activity.getString(R.string.sort_date_prompt);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.sort_dialog_title))
                .setItems(new String[]{balLabel, dateLabel},
                        new SortModeDialogListener(this, filterPrepare, timeDesc)).create();
        activity.showDialog(dialog);
    }

    /** Compact label for the current sort mode shown beside the section title. */
    public final String sortLabel() {
        switch (sortMode) {
            case SORT_BALANCE_DESC:
                return activity.getString(R.string.sort_label_balance) + " ↓";
            case SORT_BALANCE_ASC:
                return activity.getString(R.string.sort_label_balance) + " ↑";
            case SORT_TIME_DESC:
                return activity.getString(R.string.sort_label_date) + " ↓";
            case SORT_TIME_ASC:
                return activity.getString(R.string.sort_label_date) + " ↑";
            default:
                return activity.getString(R.string.action_sort);
        }
    }

    /**
     * Rebuilds the row list from scratch on each call and recomputes contentHeight. Callers must
     * call it before maxScrollOffset whenever accounts, exclusions or banner flags may have
     * changed.
     */
    public final ArrayList buildRows() {
        ArrayList rows = new ArrayList();
        // Must match the listTop used by onDraw, or drawn rows and hit-tested rows drift apart.
        float listTop = 352f + UiFactory.sectionOffset(noSmsPermission, smsReadable);
        // Included accounts first, excluded ones after, each part sorted by the current mode.
        ArrayList normal = new ArrayList();
        ArrayList excl = new ArrayList();
        for (AccountBalance account : (Collection<AccountBalance>) visibleAccounts.values()) {
            // The same key function is used later for each row's exclusion flag, so a row's group
            // and its styling always agree.
            if (CashLock.isExcluded(excludedKeys, CashLock.accountKey(account.bank, account.account))) {
                excl.add(account);
                continue;
            }
            normal.add(account);
        }
        CashLock.sortRecords(normal, sortMode);
        CashLock.sortRecords(excl, sortMode);
        normal.addAll(excl);
        // Each account becomes a one-element list, so the loop below emits exactly one row per
        // account in sorted order.
        ArrayList rank = new ArrayList();
        for (Object account : normal) {
            rank.add(Collections.singletonList((AccountBalance) account));
        }
        // Rows are stacked every 96 dp from listTop. Example: three accounts get tops listTop, +96
        // and +192, and contentHeight 288. No accounts gives 0.
        float y = listTop;
        for (Object bank : rank) {
            for (AccountBalance account : (List<AccountBalance>) bank) {
                String key = CashLock.accountKey(account.bank, account.account);
                rows.add(new ValueRecord(account, account.bank, key,
                        account.amount, CashLock.isExcluded(excludedKeys, key), y));
                y += 96;
            }
        }
        contentHeight = y - listTop;
        return rows;
    }

    /**
     * Any earlier pending tick is removed, so only one midnight task is ever queued.
     */
    public final void scheduleMidnightRefresh() {
        handler.removeCallbacks(midnightTick);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DATE, 1);
        // Delays to the next local midnight, but never less than one second. Example: at 10:00 the
        // delay is 14 hours. At 23:59:59.600 it would be 400 ms, so it is raised to 1000 and the
        // tick fires just after midnight.
        handler.postDelayed(midnightTick, Math.max(1000, next.getTimeInMillis() - System.currentTimeMillis()));
    }
}
