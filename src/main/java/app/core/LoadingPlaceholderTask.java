/*
 * Scheduled runnable that replaces the activity's content with skeleton cards while a load or
 * refresh is still pending. It acts only if it is still the activity's pendingPlaceholder, and it
 * clears that field. If the request still applies, it builds a header card, three day cards and a
 * stage label. It then starts one repeating animator that is shared on the activity.
 */
package app.core;

import android.animation.ValueAnimator;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

/** Shows a skeleton of placeholder cards while the history is still loading. */
public final class LoadingPlaceholderTask implements Runnable {
    public final HistoryActivity activity;
    public final int requestId;
    public final int position;

    public LoadingPlaceholderTask(HistoryActivity activity, int requestId, int position) {
        super();
        this.activity = activity;
        this.requestId = requestId;
        this.position = position;
    }

    @Override
    public final void run() {
        HistoryActivity host = activity;
        // Only the instance still stored as pendingPlaceholder acts; any other queued instance
        // finds a mismatch and returns. Because the field is cleared first, this body runs at most
        // once per instance.
        if (host.pendingPlaceholder == this) {
            host.pendingPlaceholder = null;
            // Four conditions must hold: the request is still current, the position is not
            // displayed, a load or refresh is pending (the double negation equals loadPending ||
            // refreshPending), and no loadedSnapshot exists yet. If data arrived first, no
            // skeleton is drawn.
            if (requestId == host.currentRequest && !host.isDisplayed(position) && !(!host.loadPending && !host.refreshPending) && host.loadedSnapshot == null) {
                // Views are not touched once the activity is finishing or destroyed.
                if (!host.isDestroyed() && !host.isFinishing()) {
                    host.resetViews();
                    host.content.removeAllViews();
                    // The content description tells accessibility services that the area is
                    // loading while only bars are shown.
                    host.content.setContentDescription(host.getString(R.string.history_loading));
                    LinearLayout header = new LinearLayout(host);
                    header.setOrientation(LinearLayout.VERTICAL);
                    header.setBackground(host.roundedBackground(host.cardColor, 20.0f));
                    header.setPadding(host.dp(16.0f), host.dp(18.0f), host.dp(16.0f), host.dp(18.0f));
                    header.addView(host.skeletonBar(), host.barParams(132, 26, 0));
                    header.addView(host.skeletonBar(), host.barParams(78, 12, 10));
                    header.addView(host.skeletonBar(), host.barParams(104, 12, 14));
                    host.content.addView(header, host.marginParams(0, 0, 0, 6));
                    // There are three day cards with i + 2 rows each, which gives 2, 3 and 4 rows,
                    // or 9 skeleton rows in all.
                    for (int i = 0; i < 3; i++) {
                        LinearLayout dayCard = HistoryViews.createLayout(host, LinearLayout.VERTICAL);
                        dayCard.setBackground(host.roundedBackground(host.cardColor, 20.0f));
                        dayCard.setPadding(host.dp(14.0f), host.dp(14.0f), host.dp(14.0f), host.dp(14.0f));
                        dayCard.addView(host.skeletonBar(), host.barParams(52, 12, 0));
                        int rowCount = i + 2;
                        for (int j = 0; j < rowCount; j++) {
                            LinearLayout rowCard = HistoryViews.createLayout(host, LinearLayout.VERTICAL);
                            rowCard.setBackground(host.roundedBackground(host.rowColor, 12.0f));
                            rowCard.setPadding(host.dp(12.0f), host.dp(10.0f), host.dp(12.0f), host.dp(10.0f));
                            rowCard.addView(host.skeletonBar(), host.barParams(64, 11, 0));
                            rowCard.addView(host.skeletonBar(), host.barParams(148, 10, 8));
                            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                            // The first row in a card gets no top margin; each later row gets 6dp
                            // of spacing.
                            rowLp.topMargin = host.dp(j == 0 ? 0.0f : 6.0f);
                            dayCard.addView(rowCard, rowLp);
                        }
                        // The first day card gets a top margin of 12 below the header; the others
                        // get 10.
                        host.content.addView(dayCard, host.marginParams(0, i == 0 ? 12 : 10, 0, 0));
                    }
                    host.stageText = host.createLabel(host.getString(R.string.history_stage_loading), 12.0f, host.mutedTextColor, ContextHelper.typeface(host));
                    host.stageText.setGravity(Gravity.CENTER);
                    host.content.addView(host.stageText, host.marginParams(0, 12, 0, 0));
                    // The animator is created only when none exists, so later placeholders reuse
                    // one infinite 1.4-second 0-to-1 animation instead of starting more.
                    // ProgressUpdateListener receives each update.
                    if (host.shimmerAnimator == null) {
                        host.shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
                        host.shimmerAnimator.setDuration(1400L);
                        host.shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        host.shimmerAnimator.addUpdateListener(new ProgressUpdateListener(host));
                        host.shimmerAnimator.start();
                    }
                }
            }
        }
    }
}
