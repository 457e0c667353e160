/*
 * Pre-draw hook that restores a saved vertical scroll position on the history screen, but only
 * while the tab and the saved key still match.
 */
package app.core;

import android.view.ViewTreeObserver;

import com.solnorel.balance.HistoryActivity;

public final class ScrollRestorer implements ViewTreeObserver.OnPreDrawListener {
		public final HistoryActivity activity;
		public final int expectedTab;
		public final int position;

		public ScrollRestorer(HistoryActivity activity, int expectedTab, int position) {
			this.activity = activity;
			this.expectedTab = expectedTab;
			this.position = position;
		}

		@Override public final boolean onPreDraw() {
			activity.syncScrollState();
			// Always returns true so the frame still draws; a changed tab or a stale position
			// skips restoring and leaves the saved state untouched.
			if (expectedTab != activity.selectedTab || activity.isStale(position)) return true;
			if (activity.restoreScroll && !activity.isDestroyed() && !activity.isFinishing()) {
				String text = activity.scrollStateKey();
				// A mismatched key discards the saved state; a matching key reads savedScrollY,
				// clears the state, then scrolls to that position.
				if (!text.equals(activity.savedScrollKey)) {
					activity.clearScrollRestore();
				} else {
					int scroll = activity.savedScrollY;
					activity.clearScrollRestore();
					activity.scrollView.scrollTo(0, scroll);
				}
			}
			return true;
		}
	}
