/*
 * Routes clicks on the commitments screen by index. Index 0 opens the exact-alarm permission
 * screen, 1 closes the activity, 2 refreshes, 3 opens an empty editor, and any other value cancels
 * the inline edit. Index 4 builds a dialog that lists every stored commitment with its total over
 * the whole series, its frequency and its end. Each row opens that record through
 * DialogClickListener kind 5. The dialog is recorded on the activity and cleaned up by
 * DismissHandler kind 1.
 */
package app.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

public final class CommitmentsClickListener implements View.OnClickListener {
    public final int index;
    public final CommitmentsActivity activity;

    public CommitmentsClickListener(CommitmentsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                long[] longs = CommitmentsActivity.REMINDER_OFFSETS;
                activity.getClass();
                Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + activity.getPackageName()));
                try {
                    // The settings screen is launched only if some activity resolves the intent. A
                    // missing activity or a SecurityException is ignored.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (ActivityNotFoundException | SecurityException unused) {
                }
                return;
            }
            case 1: {
                long[] longs = CommitmentsActivity.REMINDER_OFFSETS;
                activity.finish();
                return;
            }
            case 2: {
                long[] longs = CommitmentsActivity.REMINDER_OFFSETS;
                activity.refresh();
                return;
            }
            case 3: {
                long[] longs = CommitmentsActivity.REMINDER_OFFSETS;
                activity.showEditor(null, null, null);
                return;
            }
            case 4: {
                long[] longs = CommitmentsActivity.REMINDER_OFFSETS;
                List records;
                try {
                    // If the commitments fail to load, the error is shown and no dialog opens.
                    records = CashLock.loadCommitments(activity);
                } catch (RuntimeException e) {
                    activity.showError(e);
                    return;
                }
                CalendarType calendar = activity.useJalali ? CalendarType.JALALI : CalendarType.GREGORIAN;
                AlertDialog dialog;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(8.0f), activity.dp(4.0f), activity.dp(8.0f), activity.dp(4.0f));
                // When the list is empty, a placeholder is shown and the loop below adds nothing.
                if (records.isEmpty()) {
                    TextView emptyView = activity.createText(activity.getString(R.string.commitments_manage_empty), 14.0f, activity.textSecondary, null);
                    emptyView.setPadding(activity.dp(8.0f), activity.dp(16.0f), activity.dp(8.0f), activity.dp(16.0f));
                    HistoryViews.addSized(-1, -2, layout, emptyView);
                }
                for (CalendarConverter record : (List<CalendarConverter>) records) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(activity.dp(14.0f), activity.dp(12.0f), activity.dp(14.0f), activity.dp(12.0f));
                    row.setBackground(activity.roundedBackground(activity.cardColor, 14.0f));
                    String title = record.title;
                    Map overrides = record.overrides;
                    ResultCallback zoneRef = record.schedule;
                    Long end = record.end;
                    long amount = record.amount;
                    int frequency = record.period;
                    TextView titleView = activity.createText(title, 15.0f, activity.textPrimary, UiFactory.mediumTypeface(activity));
                    titleView.setSingleLine(true);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    activity.applyTitleStyle(titleView);
                    HistoryViews.addSized(-1, -2, row, titleView);
                    BigInteger total;
                    // An open-ended repeating series has no total, so only the per-occurrence
                    // amount is shown.
                    if (end == null && frequency != 0) {
                        total = null;
                    } else {
                        long start;
                        long periods;
                        start = record.start;
                        if (zoneRef != null) {
                            // With a schedule, the period count comes from its countPeriods from
                            // startDate. A one-off always counts as one.
                            periods = frequency == 0 ? 1 : zoneRef.countPeriods(zoneRef.startDate, frequency);
                        } else if (frequency == 0) {
                            periods = 1;
                        } else {
                            int[] startParts = CalendarConverter.toDateParts(start, calendar);
                            int[] endParts = CalendarConverter.toDateParts(end, calendar);
                            // If the start is after the end, the period count is zero, which
                            // leaves total null.
                            if (CalendarConverter.compareDates(startParts, endParts) > 0) {
                                periods = 0;
                            } else if (frequency == 1 || frequency == 2) {
                                // Daily and weekly counts use the day span, divided by 7 for
                                // weekly, plus one. For example, a weekly series from day 1 to day
                                // 15 gives 14/7+1 = 3, and one ending on day 14 gives 13/7+1 = 2.
                                periods = (CalendarConverter.toLocalDate(end).toEpochDay() - CalendarConverter.toLocalDate(start).toEpochDay()) / (frequency == 2 ? 7 : 1) + 1;
                            } else {
                                long shift;
                                if (frequency == 3) {
                                    // Monthly counts take the month difference, then move the
                                    // start forward by that many months. If the moved start lands
                                    // after the end, the last month is not counted. For example,
                                    // 20 Jan to 15 Mar gives 2, and 20 Jan to 25 Mar gives 3.
                                    shift = ((long) endParts[0] - startParts[0]) * 12 + endParts[1] - startParts[1];
                                    startParts = CalendarConverter.addMonths(startParts, shift, calendar);
                                } else {
                                    shift = (long) endParts[0] - startParts[0];
                                    // Yearly counts take the year difference. The start day is
                                    // clamped to the month's length in the end year before
                                    // comparing, so day 30 in a 29-day month becomes 29.
                                    startParts = new int[]{endParts[0], startParts[1], Math.min(startParts[2], calendar.daysInMonth(endParts[0], startParts[1]))};
                                }
                                periods = shift + (CalendarConverter.compareDates(startParts, endParts) <= 0 ? 1 : 0);
                            }
                        }
                        if (periods <= 0) {
                            total = null;
                        } else {
                            // The base total is amount times periods, computed in BigInteger so
                            // that large counts cannot overflow a long.
                            BigInteger single = BigInteger.valueOf(amount);
                            total = single.multiply(BigInteger.valueOf(periods));
                            // For a repeating series, each override adds its difference from the
                            // base. For example, base 100 over 3 periods with one override of 150
                            // gives 300 + 50 = 350.
                            if (frequency != 0) {
                                for (Object dueDate : overrides.keySet()) {
                                    Long amountObj = record.overrideFor((Long) dueDate);
                                    if (amountObj != null) {
                                        total = total.add(BigInteger.valueOf(amountObj.longValue()).subtract(single));
                                    }
                                }
                            }
                        }
                    }
                    // The "regular" wording is used only for repeating series that have overrides.
                    boolean repeating = frequency != 0 && !overrides.isEmpty();
                    String formatted = activity.formatMoney(BigInteger.valueOf(amount));
                    String summary = total == null
                            ? activity.getString(repeating ? R.string.commitments_regular_amount : R.string.commitments_each_amount, formatted)
                            : activity.getString(repeating ? R.string.commitments_total_regular_amount : R.string.commitments_total_each_amount, activity.formatMoney(total), formatted);
                    // The amount is coloured by its sign: negative, positive, or the secondary
                    // text colour for zero.
                    TextView amountView = activity.createText(summary, 14.0f, amount < 0 ? activity.negativeColor : amount > 0 ? activity.positiveColor : activity.textSecondary, null);
                    amountView.setTypeface(UiFactory.typeface(activity), Typeface.BOLD);
                    row.addView(amountView, activity.marginParams(0, 4, 0, 0));
                    String endText = end == null
                            ? activity.getString(R.string.commitments_series_open)
                            : activity.getString(R.string.commitments_series_ends, activity.formatDate(end, calendar, zoneRef == null ? ZoneId.systemDefault() : zoneRef.zone));
                    String frequencyLabel;
                    // Frequency codes 1 to 4 are daily, weekly, monthly and yearly. Any other
                    // value is shown as a one-off.
                    switch (frequency) {
                        case 1:
                            frequencyLabel = activity.getString(R.string.commitments_freq_daily);
                            break;
                        case 2:
                            frequencyLabel = activity.getString(R.string.commitments_freq_weekly);
                            break;
                        case 3:
                            frequencyLabel = activity.getString(R.string.commitments_freq_monthly);
                            break;
                        case 4:
                            frequencyLabel = activity.getString(R.string.commitments_freq_yearly);
                            break;
                        default:
                            frequencyLabel = activity.getString(R.string.commitments_freq_once);
                            break;
                    }
                    TextView frequencyView = activity.createText(frequencyLabel + " · " + endText, 12.0f, activity.textSecondary, null);
                    frequencyView.setPadding(0, activity.dp(4.0f), 0, 0);
                    HistoryViews.addSized(-1, -2, row, frequencyView);
                    row.setOnClickListener(new DialogClickListener(activity, record.id, 5));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.setMargins(0, 0, 0, activity.dp(8.0f));
                    layout.addView(row, params);
                }
                ScrollView scroll = new ScrollView(activity);
                scroll.setClipToPadding(false);
                scroll.addView(layout, new LinearLayout.LayoutParams(-1, -2));
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.commitments_manage_title))
                        .setView(scroll)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                // The same dialog is stored as both manageDialog and visibleDialog. The dismiss
                // handler is attached after show.
                activity.manageDialog = dialog;
                activity.visibleDialog = dialog;
                dialog.setOnDismissListener(new DismissHandler(activity, 1));
                return;
            }
            default: {
                // Clears the pending edit and the editing flag, and removes the inline editor if
                // one is present, before refreshing and clearing the status.
                activity.pendingEdit = null;
                activity.editing = false;
                LinearLayout inline = activity.inlineEditor;
                if (inline != null) {
                    activity.content.removeView(inline);
                    activity.inlineEditor = null;
                }
                activity.refresh();
                activity.setStatus(null);
                return;
            }
        }
    }
}
