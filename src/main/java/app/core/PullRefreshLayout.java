/*
 * Adds pull-to-refresh to a ScrollView. When the content is at the top and a downward drag passes
 * the touch slop, this view takes over the gesture, converts the finger distance to dp and feeds
 * it to pull, which sets the offset, progress, alpha and arrow rotation. Releasing past 55dp
 * enters the refreshing state and asks the activity to reload its history; a shorter release or a
 * cancel schedules a settle tick instead. Every new touch down resets the indicator, and touches
 * and vertical scrolls are reported to the activity.
 */
package app.core;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

public final class PullRefreshLayout extends ScrollView {
    public final Handler handler;
    public final HistoryActivity activity;
    /**
     * Y of the last ACTION_DOWN in view pixels; every drag distance is measured from it.
     */
    public float touchStartY;
    public float pullOffset;
    public float pullProgress;
    public float indicatorAlpha;
    public float arrowRotation;
    /**
     * True once this view owns the current gesture; it can be set in either onInterceptTouchEvent
     * or onTouchEvent and is cleared on down, up and cancel.
     */
    public boolean dragging;
    public boolean refreshRequested;
    public boolean indicatorVisible;
    public boolean refreshing;
    public boolean settling;
    /**
     * Set on a release past the threshold to the current time plus 400 ms.
     */
    public long refreshEndTime;
    public RefreshSpinnerView spinner;
    /**
     * Flags 3 combine Paint.ANTI_ALIAS_FLAG (1) and FILTER_BITMAP_FLAG (2).
     */
    public final Paint paint = new Paint(3);
    /**
     * Pixels per dp; touch distances are divided by this so all thresholds are in dp.
     */
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Posted on the handler with a 16 ms delay for settle and refresh. Any pending copy is removed
     * before each post, so at most one tick is ever queued.
     */
    public final FrameTick frameTick = new FrameTick(this, 0);

    /**
     * The first activity receives callbacks and reloads; the second serves only as the Context for
     * the ScrollView.
     */
    public PullRefreshLayout(HistoryActivity activity, HistoryActivity context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
    }

    /**
     * Both this view and the attached spinner, if any, are redrawn because both depend on the
     * indicator fields.
     */
    public final void invalidateAll() {
        invalidate();
        View view = this.spinner;
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Cancels any pending frame tick and zeroes the indicator so a new gesture starts from rest;
     * it also clears the accessibility description set while refreshing.
     */
    public final void reset() {
        this.handler.removeCallbacks(this.frameTick);
        this.indicatorVisible = false;
        this.refreshing = false;
        this.settling = false;
        this.indicatorAlpha = 0.0f;
        this.pullProgress = 0.0f;
        this.pullOffset = 0.0f;
        setContentDescription(null);
        invalidateAll();
    }

    /**
     * f is the drag distance in dp, and negative values clamp to 0. At 100dp the offset is
     * (100-44)*0.35+44 = 63.6, progress is min(1, 100/55) = 1, alpha is 1 and the arrow is at 180
     * degrees. At 27.5dp the progress is 0.5 and the arrow is at 90 degrees; alpha is already full
     * at 14dp.
     */
    public final void pull(float f) {
        this.indicatorVisible = true;
        this.refreshing = false;
        this.settling = false;
        float max = Math.max(0.0f, f);
        // Past 44dp the pull is damped
        this.pullOffset = max <= 44.0f ? max : ((max - 44.0f) * 0.35f) + 44.0f;
        this.pullProgress = Math.min(1.0f, max / 55.0f);
        this.indicatorAlpha = Math.min(1.0f, max / 14.0f);
        this.arrowRotation = this.pullProgress * 180.0f;
        invalidateAll();
    }

    /**
     * If no indicator is showing, the pull values are zeroed without a redraw. Otherwise the view
     * is marked as settling and one frame tick is posted.
     */
    public final void scheduleSettle() {
        if (!this.indicatorVisible) {
            this.indicatorAlpha = 0.0f;
            this.pullProgress = 0.0f;
            this.pullOffset = 0.0f;
            return;
        }
        this.refreshing = false;
        this.settling = true;
        handler.removeCallbacks(frameTick);
        handler.postDelayed(frameTick, 16L);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, so every new touch is reported to the activity before normal
        // dispatch.
        if (motionEvent.getActionMasked() == 0) {
            this.activity.onScrollInteraction();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // On ACTION_DOWN the start point is recorded and the old indicator cleared. On ACTION_MOVE
        // (2) at scroll top, a downward move beyond the touch slop claims the gesture so that
        // children stop receiving it.
        if (motionEvent.getAction() == 0) {
            this.touchStartY = motionEvent.getY();
            this.dragging = false;
            reset();
        } else if (motionEvent.getAction() == 2 && getScrollY() == 0) {
            float y = motionEvent.getY() - this.touchStartY;
            if (y > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                this.dragging = true;
            }
        }
        // Once dragging, the event is intercepted whatever ScrollView would decide.
        return this.dragging || super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only a change in vertical scroll position, new y differing from old y, counts as
        // interaction.
        if (scrollY != oldScrollY) {
            this.activity.onScrollInteraction();
        }
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == 0) {
            this.touchStartY = motionEvent.getY();
            this.dragging = false;
            reset();
            return super.onTouchEvent(motionEvent);
        } else if (this.dragging) {
            if (action == 2) {
                pull((motionEvent.getY() - this.touchStartY) / this.density);
                return true;
            }
            if (action != 1 && action != 3) {
                return true;
            }
            this.dragging = false;
            // A cancel, or an up at 55dp or less, settles back. For example, releasing at 60dp
            // triggers a refresh and releasing at 50dp settles. This is the same distance at which
            // pullProgress reaches 1.
            if (action != 1 || (motionEvent.getY() - this.touchStartY) / this.density <= 55.0f) {
                scheduleSettle();
                return true;
            }
            // Refresh state: the indicator is fully shown, the description is set for
            // accessibility and a frame tick is posted before the activity's loadHistory runs with
            // its prefs and application context.
            this.refreshing = true;
            this.settling = false;
            this.indicatorVisible = true;
            this.indicatorAlpha = 1.0f;
            this.pullProgress = 1.0f;
            this.refreshEndTime = System.currentTimeMillis() + 400;
            setContentDescription(activity.getString(R.string.history_refreshing));
            this.handler.removeCallbacks(this.frameTick);
            this.handler.postDelayed(this.frameTick, 16L);
            invalidateAll();
            // Set true here and never cleared within this class.
            this.refreshRequested = true;
            activity.loadHistory(activity.prefs, activity.getApplicationContext(), false);
            return true;
        } else if (action != 2 || getScrollY() != 0) {
            return super.onTouchEvent(motionEvent);
        } else {
            float y = motionEvent.getY() - this.touchStartY;
            if (y <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                return super.onTouchEvent(motionEvent);
            }
            this.dragging = true;
            pull((motionEvent.getY() - this.touchStartY) / this.density);
            return true;
        }
    }
}
