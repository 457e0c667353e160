/*
 * Runnable that applies a finished result to the UI, with its arm chosen by whichever constructor
 * ran. One arm dismisses MainActivity's progress, copies the summary view's visible accounts and
 * resets the view with the unreadable-SMS status. The other clears ScanDiagnosticsActivity's
 * content and rebuilds it, either as a retry card or as a stack of cards built from SyncState
 * counts and sender groups. Each constructor sets the mode together with matching target and
 * payload types, so the casts in run line up with the mode.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;
import com.solnorel.balance.ScanDiagnosticsActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Runnable with a mode-selected arm:
 * <ul>
 *   <li>{@code mode == 0} — refreshes a {@link BalanceView} with the
 *       unreadable-SMS status;</li>
 *   <li>{@code mode == 1} — rebuilds the {@link ScanDiagnosticsActivity} body
 *       from a SyncState.</li>
 * </ul>
 */
public final class DeferredUiTask implements Runnable {
    /**
     * Typed as KeyEvent.Callback, a supertype that both the summary view and the activity satisfy;
     * run casts it back according to the mode.
     */
    public final KeyEvent.Callback target;
    /**
     * Holds a Context in mode 0 and a SyncState in mode 1.
     */
    public final Object payload;
    /**
     * In mode 0 this is passed to refreshData. In mode 1, true means the read failed, and only the
     * retry card is built.
     */
    public final boolean flag;
    public final int mode;

    public DeferredUiTask(BalanceView target, Context context, boolean flag) {
        this.mode = 0;
        this.target = target;
        this.payload = context;
        this.flag = flag;
    }

    public DeferredUiTask(ScanDiagnosticsActivity activity, boolean flag, SyncState data) {
        this.mode = 1;
        this.target = activity;
        this.flag = flag;
        this.payload = data;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
        BalanceView summaryView = (BalanceView) this.target;
        Context context = (Context) this.payload;
        MainActivity mainActivity = summaryView.activity;
        mainActivity.dismissProgress();
        AbstractMap accounts = summaryView.visibleAccounts;
        // The accounts are copied into a fresh LinkedHashMap, which keeps their insertion order,
        // so setData does not receive the view's own visibleAccounts map. An empty source skips
        // the copy.
        LinkedHashMap linkedHashMap = accounts.isEmpty() ?
                new LinkedHashMap() : new LinkedHashMap(accounts);
        summaryView.setData(context, mainActivity.getString(R.string.status_sms_unreadable),
                linkedHashMap);
        summaryView.onRefreshComplete(this.flag);
                return;
            default:
                ScanDiagnosticsActivity activity = (ScanDiagnosticsActivity) this.target;
                SyncState data = (SyncState) this.payload;
                int i = ScanDiagnosticsActivity.DEFAULT_FLAG;
                // The task can run after the screen has closed; a finishing or destroyed activity
                // gets no views.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Clearing first lets repeated runs rebuild the page without stacking a second set
                // of cards.
                activity.contentLayout.removeAllViews();
                if (this.flag) {
                    LinearLayout failedCard = activity.makeCard();
                    failedCard.addView(activity.makeBody(activity.getString(R.string.scan_diag_read_failed)),
                            activity.marginParams(2, 0, 2, 12));
                    // The retry button runs ScanTask with mode 3 against this activity.
                    failedCard.addView(activity.makeButton(activity.getString(R.string.scan_diag_retry),
                            new ScanTask(activity, 3)));
                    activity.contentLayout.addView(failedCard);
                } else {
                    // From here the SyncState fields map onto the page. updated is the recognized
                    // count, newItems the per-bank counts, removedItems the unparsed-bank senders,
                    // and changedItems the skipped senders.
                    int recognizedCount = data.updated;
                    ArrayList<StringIntPair> banks = data.newItems;
                    ArrayList<MovementGroup> changed = data.changedItems;
                    ArrayList<MovementGroup> removed = data.removedItems;
                    if (activity.smsRestricted) {
                        LinearLayout restrictedCard = activity.makeCard();
                        restrictedCard.addView(activity.makeBody(activity.getString(R.string.scan_diag_restricted_messages)),
                                activity.marginParams(2, 0, 2, 0));
                        // When SMS access is restricted, the restricted-messages card goes above
                        // everything else.
                        activity.contentLayout.addView(restrictedCard, activity.marginParams(0, 0, 0, 12));
                    }
                    LinearLayout heroCard = new LinearLayout(activity);
                    heroCard.setOrientation(LinearLayout.VERTICAL);
                    heroCard.setPadding(activity.dp(16.0f), activity.dp(14.0f), activity.dp(16.0f), activity.dp(14.0f));
                    heroCard.setBackground(activity.roundedBackground(activity.heroColor, 18.0f));
                    heroCard.addView(activity.makeText(activity.getString(R.string.scan_diag_recognized), 13.0f, activity.mutedColor));
                    String num = String.valueOf(recognizedCount);
                    // The count is shown with localized digits in a Persian UI and set bold in the
                    // app typeface.
                    TextView countView = activity.makeText(UiFactory.isPersian(activity) ? HistoryActivity.localizeDigits(num) : num, 26.0f, activity.foregroundColor);
                    countView.setTypeface(UiFactory.typeface(countView.getContext()), Typeface.BOLD);
                    heroCard.addView(countView);
                    // The summary string is formatted with added and with the sum of skipped and
                    // failed. For example, added 12, skipped 3 and failed 1 format as 12 and 4.
                    heroCard.addView(activity.makeText(activity.getString(activity.smsRestricted
                                    ? R.string.scan_diag_summary_restricted : R.string.scan_diag_summary, data.added,
                                    data.skipped + data.failed), 12.0f, activity.mutedColor));
                    activity.contentLayout.addView(heroCard, activity.marginParams(0, 0, 0, 14));
                    // The banks card, and the error sender rows inside it, appear only when at
                    // least one bank was recognized.
                    if (!banks.isEmpty()) {
                        LinearLayout banksCard = activity.makeCard();
                        banksCard.addView(activity.makeCaption(activity.getString(R.string.scan_diag_recognized_banks)));
                        for (StringIntPair bank : banks) {
                            LinearLayout row = new LinearLayout(activity);
                            // 16 is Gravity.CENTER_VERTICAL, which aligns the name and the count
                            // on one line.
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            TextView nameView = activity.makeText(AmountFormatter.bankDisplayName(activity, bank.name),
                                    14.0f, activity.foregroundColor);
                            nameView.setMaxLines(1);
                            nameView.setEllipsize(TextUtils.TruncateAt.END);
                            // Zero width with weight 1 gives the name all the space the count
                            // leaves. Long names then ellipsize at the end while the count stays
                            // visible.
                            row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            String bankCount = String.valueOf(bank.count);
                            TextView bankCountView = activity.makeText(UiFactory.isPersian(activity) ?
                                    HistoryActivity.localizeDigits(bankCount) : bankCount, 13.0f, activity.mutedColor);
                            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                            params.setMarginStart(activity.dp(10.0f));
                            row.addView(bankCountView, params);
                            row.setPadding(activity.dp(4.0f), activity.dp(3.0f), activity.dp(4.0f), activity.dp(3.0f));
                            banksCard.addView(row);
                        }
                        banksCard.addView(activity.makeBody(activity.getString(R.string.scan_diag_recognized_hint)),
                                activity.marginParams(2, 6, 2, 6));
                        for (MovementGroup group : data.errors) {
                            activity.addSenderRow(banksCard, group, true);
                        }
                        activity.contentLayout.addView(banksCard, activity.marginParams(0, 0, 0, 12));
                    }
                    // With no unparsed or skipped senders, a single line is chosen: none_skipped
                    // when nothing was added, all_recognized otherwise. Each is swapped for its
                    // restricted variant when SMS access is restricted. The privacy note is added
                    // only in the other branch.
                    if (removed.isEmpty() && changed.isEmpty()) {
                        int messageId = R.string.scan_diag_none_skipped;
                        if (data.added == 0) {
                            if (activity.smsRestricted) {
                                messageId = R.string.scan_diag_none_skipped_restricted;
                            }
                        } else {
                            messageId = R.string.scan_diag_all_recognized;
                            if (activity.smsRestricted) {
                                messageId = R.string.scan_diag_all_recognized_restricted;
                            }
                        }
                        View body = activity.makeBody(activity.getString(messageId));
                        activity.contentLayout.addView(body, activity.marginParams(0, 12, 0, 0));
                    } else {
                        if (!removed.isEmpty()) {
                            LinearLayout unparsedCard = activity.makeCard();
                            // Keeps the accent's RGB and replaces its alpha with 0x1F, about 12%
                            // opacity, giving a faint tint of the accent.
                            unparsedCard.setBackground(activity.roundedBackground((activity.accentColor & 16777215) | 520093696, 15.0f));
                            unparsedCard.addView(activity.makeCaption(activity.getString(R.string.scan_diag_unparsed_banks_title)));
                            unparsedCard.addView(activity.makeBody(activity.getString(R.string.scan_diag_unparsed_bank_hint)),
                                    activity.marginParams(2, 0, 2, 6));
                            for (MovementGroup group : removed) {
                                activity.addSenderRow(unparsedCard, group, true);
                            }
                            activity.contentLayout.addView(unparsedCard, activity.marginParams(0, 0, 0, 12));
                        }
                        if (!changed.isEmpty()) {
                            LinearLayout skippedCard = activity.makeCard();
                            skippedCard.addView(activity.makeCaption(activity.getString(R.string.scan_diag_skipped_senders)));
                            skippedCard.addView(activity.makeBody(activity.getString(R.string.scan_diag_skipped_hint)),
                                    activity.marginParams(2, 0, 2, 6));
                            for (MovementGroup group : changed) {
                                // Skipped senders are added with false, unlike the unparsed and
                                // error rows, which pass true.
                                activity.addSenderRow(skippedCard, group, false);
                            }
                            activity.contentLayout.addView(skippedCard, activity.marginParams(0, 0, 0, 12));
                        }
                        TextView privacyText = activity.makeText(activity.getString(R.string.scan_diag_privacy), 11.0f, activity.mutedColor);
                        privacyText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        activity.contentLayout.addView(privacyText, activity.marginParams(18, 14, 18, 0));
                    }
                }
        }
    }
}
