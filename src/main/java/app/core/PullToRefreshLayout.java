/*
 * Wraps a ScrollView so that a downward drag starting at the top pulls the content down, shows a
 * spinner and, when released far enough, reloads the balance view. onInterceptTouchEvent decides
 * when to take over the gesture, and onTouchEvent then moves the content and decides on release
 * whether to refresh. downY and dragging are shared between the two.
 */
package app.core;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.solnorel.balance.MainActivity;

public final class PullToRefreshLayout extends FrameLayout {
	public final RenderState owner;
	public final ScrollView scrollView;
	public final ProgressBar spinner;
	public final DispatchTask resetTask;
	public float downY;
	public long dragStart;
	public boolean dragging;
	public boolean armed;

	public PullToRefreshLayout(RenderState owner, MainActivity activity, ScrollView scrollView) {
		super(activity);
		this.resetTask = new DispatchTask(this, 3);
		this.owner = owner;
		this.scrollView = scrollView;
		addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.spinner = new ProgressBar(activity);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(ContextHelper.dp(activity, 28), ContextHelper.dp(activity, 28), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		params.topMargin = ContextHelper.dp(activity, 6);
		addView(spinner, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float delta = event.getY() - downY;
				// Takes the gesture only for a downward move past the touch slop while the scroll
				// view is at its top, so normal scrolling keeps working.
				if (!dragging && delta > ViewConfiguration.get(owner.activity).getScaledTouchSlop() && scrollView.getScrollY() == 0) {
					dragging = true;
					return true;
				}
				break;
		}
		// Returning dragging keeps intercepting the rest of the gesture once it has started.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MainActivity activity = owner.activity;
		// Measured from the intercepted down point; upward movement clamps to zero.
		float delta = Math.max(0F, event.getY() - downY);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Content follows at 35% of the drag, capped at 72dp; a 100px drag moves it 35px, and
			// the spinner appears past 36dp of raw drag.
			scrollView.setTranslationY(Math.min(ContextHelper.dp(activity, 72), delta * 0.35F));
			spinner.setVisibility(delta > ContextHelper.dp(activity, 36) ? View.VISIBLE : View.GONE);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// Refreshes only on a real release after at least 60dp of raw drag; a cancel never
			// refreshes.
			boolean refresh = event.getActionMasked() == MotionEvent.ACTION_UP && delta >= ContextHelper.dp(activity, 60);
			scrollView.animate().translationY(0).setDuration(180).start();
			spinner.setVisibility(View.GONE);
			dragging = false;
			if (refresh) {
				activity.balanceView.refresh(false, false, false);
				owner.updateContent();
			}
		}
		return true;
	}
}
