/*
 * UI-thread Runnable that finishes loading a history page. If the activity is gone, the user has
 * moved to another page or the generation is stale, it only calls finishLoading. Otherwise it
 * stops the loading state, clears placeholders and shows the page, and on failure replaces the
 * content with a centred error message. finishLoading runs on every path.
 */
package app.core;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

public final class HistoryViewUpdater implements Runnable {
    public final HistoryActivity activity;

    public final int position;
    public final int generation;
    public final boolean succeeded;

    public HistoryViewUpdater(HistoryActivity activity, int position, int generation, boolean succeeded) {
        this.activity = activity;
        this.position = position;
        this.generation = generation;
        this.succeeded = succeeded;
    }

    @Override
    public void run() {
        // This drops late results. For example, a load for page 2 that finishes after the user has
        // moved to page 3 changes nothing but the loading state.
        if (activity.isDestroyed() || activity.isFinishing() || position != activity.currentPage || activity.isStale(generation)) {
            activity.finishLoading();
            return;
        }
        activity.stopLoading();
        activity.clearPlaceholders();
        activity.showPage(position);
        activity.content.setContentDescription(null);
        if (!succeeded) {
            // Content stays hidden while its children are replaced and becomes visible again only
            // after the fallback has been added.
            activity.content.setVisibility(View.GONE);
            activity.content.removeAllViews();
            LinearLayout fallback = new LinearLayout(activity);
            fallback.setOrientation(LinearLayout.VERTICAL);
            fallback.setGravity(Gravity.CENTER_HORIZONTAL);
            // Padding values are converted with activity.dp. The 56 dp top padding places the
            // message well below the top of the area.
            fallback.setPadding(activity.dp(16.0F), activity.dp(56.0F), activity.dp(16.0F), activity.dp(16.0F));
            TextView message = activity.createLabel(
                    activity.getString(R.string.history_load_failed),
                    14.0F,
                    activity.textColor,
                    null);
            message.setGravity(Gravity.CENTER);
            message.setPadding(activity.dp(8.0F), activity.dp(18.0F), activity.dp(8.0F), 0);
            HistoryViews.addSized(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    fallback,
                    message
            );
            activity.content.addView(fallback, activity.marginParams(12, 0, 12, 0));
            activity.content.setVisibility(View.VISIBLE);
        }
        activity.finishLoading();
    }
}
