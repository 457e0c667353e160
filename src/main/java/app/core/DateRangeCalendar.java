/*
 * Builds a month-grid date picker for either the Jalali or the Gregorian calendar, used in one of
 * two ways. With max null it shows a start/end range held in bounds. With max set it limits picks
 * to dates between the epoch day and max, and the summary shows only bounds[0]. The constructor
 * makes every view, picks the month to show and calls refresh; buildLayout then stacks the
 * summary, a prev/title/next row and the grid. refresh rebuilds everything from shownYear,
 * shownMonth and bounds, so any change to those needs another refresh to appear.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

public final class DateRangeCalendar {
    public final Context context;
    public final boolean jalali;
    public final Consumer<JalaliDate> onSelected;
    public final int textColor;
    public final int dimColor;
    public final int accentColor;
    public final int surfaceColor;
    public final boolean persianDigits;
    public final LinearLayout buildLayout() {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        // Children inherit this direction, so the nav row mirrors in right-to-left locales and the
        // prev arrow stays at the start edge.
        l.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
        l.setPadding(UiFactory.dp(context, 24), UiFactory.dp(context, 8), UiFactory.dp(context, 24), 0);
        l.addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout nav = new LinearLayout(context);
        // Width 0 with weight 1 gives the title all the width left between the two arrow buttons.
        LinearLayout.LayoutParams navP = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        navP.setMarginStart(UiFactory.dp(context, 8));
        navP.setMarginEnd(UiFactory.dp(context, 8));
        LayoutHelper.addSized(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                nav, prevButton);
        nav.addView(title, navP);
        LayoutHelper.addSized(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                nav, nextButton);
        l.addView(nav, UiFactory.marginParams(context, 8, 0));

        LinearLayout.LayoutParams gridP = UiFactory.marginParams(context, 6, 0);
        l.addView(grid, gridP);
        return l;
    }
    public final TextView createNavButton(String s) {
        TextView b = UiFactory.createText(context, s, 18);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UiFactory.dp(context, 12), UiFactory.dp(context, 2), UiFactory.dp(context, 12),
                UiFactory.dp(context, 2));
        b.setBackground(UiFactory.roundedRect(context, surfaceColor, 10));
        // Any label other than "‹" gets the next-month description.
        b.setContentDescription(context.getString("‹".equals(s)
                ? R.string.history_prev_month : R.string.history_next_month));
        return b;
    }
    public final LinearLayout grid;
    public final TextView title;
    public final TextView summary;
    public final TextView prevButton;
    public final TextView nextButton;
    /**
     * Index 0 is the start and index 1 the end; either may be null, and the elements can be
     * replaced although the array reference is final.
     */
    public final JalaliDate[] bounds;
    /**
     * shownYear and shownMonth name the month currently drawn, in the active calendar, with the
     * month 1-based.
     */
    public int shownYear;
    public int shownMonth;
    public final JalaliDate maxDate;
    public final JalaliDate minDate;

    public DateRangeCalendar(Context context, boolean j, JalaliDate start, JalaliDate end,
            JalaliDate max, Consumer<JalaliDate> onSelected) {
        this.context = context;
        this.jalali = j;
        this.onSelected = onSelected;
        this.persianDigits = UiFactory.isPersian(context);
        this.textColor = UiFactory.colorOf(context, R.color.fg);
        this.dimColor = UiFactory.colorOf(context, R.color.expressive_on_surface_variant);
        this.accentColor = UiFactory.colorOf(context, R.color.expressive_primary);
        this.surfaceColor = UiFactory.colorOf(context, R.color.expressive_surface_container_high);

        this.grid = UiFactory.verticalLayout(context);
        this.title = UiFactory.createText(context, "", 14);
        this.summary = UiFactory.bodyText(context, "", 12.5f, dimColor);
        this.prevButton = createNavButton("‹");
        this.nextButton = createNavButton("›");
        this.bounds = new JalaliDate[] { start, end };
        this.maxDate = max;
        // In limited mode the lower bound is the date 1 ms after the epoch in the default time
        // zone; range mode has no lower bound.
        this.minDate = max == null ? null : fromMillis(1, j);

        // The first month shown is that of the start, else the end, else today.
        JalaliDate seed = bounds[0] != null ? bounds[0] : (bounds[1] != null ? bounds[1] : JalaliDate.today(j));
        this.shownYear = seed.year;
        this.shownMonth = seed.month;
        title.setClickable(true);
        title.setFocusable(true);
        title.setContentDescription(context.getString(R.string.history_jump_title));
        title.setOnClickListener(new TitleClickListener(this, 0));
        // Filling the title, arrows, grid and summary here means buildLayout attaches views that
        // already have content.
        refresh();
    }

    public static JalaliDate fromMillis(long millis, boolean j) {
        // A Calendar for Locale.US is Gregorian, and its 0-based month needs the +1 before ofDate
        // builds the date with flag j.
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTimeInMillis(millis);
        return JalaliDate.ofDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), j);
    }

    public static String formatDate(JalaliDate date, boolean jalali, boolean persianDigits) {
        int month = date.month;
        int year = date.year;
        int day = date.day;
        String monthName = JalaliDate.monthName(month, jalali, persianDigits);
        // With Persian digits the order is day, month name, year with localized numbers; otherwise
        // it is month name, day, year.
        if (persianDigits) {
            return HistoryActivity.localizeNumber(day) + " " + monthName + " "
                    + HistoryActivity.localizeNumber(year);
        }
        return monthName + " " + day + " " + year;
    }

    public final void setNavEnabled(TextView view, boolean enabled, int step) {
        view.setEnabled(enabled);
        // Disabled arrows are dimmed to 35% opacity and lose their listener; enabled ones get a
        // ClickDispatcher2 (mode 0) carrying step.
        view.setAlpha(enabled ? 1.0f : 0.35f);
        view.setClickable(enabled);
        view.setOnClickListener(enabled ? new ClickDispatcher2(this, step, 0) : null);
    }

    public final void refresh() {
        title.setText(JalaliDate.monthName(shownMonth, jalali, persianDigits) + " "
                + (persianDigits ? HistoryActivity.localizeNumber(shownYear)
                        : Integer.toString(shownYear)) + " ▾");
        title.setGravity(Gravity.CENTER);
        // Prev stays on unless the shown month is the earliest. The lowest month is minDate's
        // month in minDate's year, else 1, and the lowest year is minDate's, else 1100 for Jalali
        // or 1900 for Gregorian. For example, Gregorian range mode at month 1 of 1900 disables
        // prev, while month 2 of 1900 enables it.
        boolean curMin = shownMonth > (minDate != null && shownYear == minDate.year
                ? minDate.month : 1)
                || shownYear > (minDate == null ? (jalali ? 1100 : 1900) : minDate.year);
        setNavEnabled(prevButton, curMin, -1);
        // Next follows the mirror rule: the cap is maxDate's month in its year, else 12, and the
        // year cap is maxDate's, else 1700 or 2100.
        boolean curMax = shownMonth < (maxDate != null && shownYear == maxDate.year
                ? maxDate.month : 12)
                || shownYear < (maxDate == null ? (jalali ? 1700 : 2100) : maxDate.year);
        setNavEnabled(nextButton, curMax, 1);

        // The grid is cleared and rebuilt from scratch on every refresh.
        grid.removeAllViews();
        // Weekday headers start on Saturday for Jalali and on Monday for Gregorian, matching the
        // lead offsets computed below.
        String[] headers = jalali ? (persianDigits
                ? new String[] { "ش", "ی", "د", "س", "چ", "پ", "ج" }
                        : new String[] { "Sa", "Su", "Mo", "Tu", "We", "Th", "Fr" })
                : (persianDigits
                        ? new String[] { "د", "س", "چ", "پ", "ج", "ش", "ی" }
                        : new String[] { "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" });
        LinearLayout row = new LinearLayout(context);
        for (String h : headers) {
            TextView dow = UiFactory.bodyText(context, h, 11, dimColor);
            dow.setGravity(Gravity.CENTER);
            row.addView(dow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        JalaliDate today = JalaliDate.today(jalali);
        int days = JalaliDate.daysInMonth(shownYear, shownMonth, jalali);
        int[] ymd;
        if (jalali) {
            // y[1] and y[2] are used as the Gregorian year and the March day on which this Jalali
            // year begins.
            int[] y = JalaliDate.getYearInfo(shownYear);
            int month = shownMonth;
            // Months 1-6 have 31 days, the later ones 30
            long first = (month - 1) * 31L + JalaliDate.toJulianDay(y[1], 3, y[2]);
            // Subtracts one day for each earlier 30-day month once month reaches 7. For month 8:
            // 7*31 = 217, longMonths = 1 and month becomes 1, giving an offset of 216 = 6*31 + 30.
            // Below 7, longMonths is 0 and nothing is subtracted.
            long longMonths = month / 7L;
            month -= 7;
            ymd = JalaliDate.fromJulianDay(first - longMonths * month + 1 - 1L);
        } else {
            ymd = new int[] { shownYear, shownMonth, 1 };
        }
        // Using UTC keeps daylight-saving shifts out; only the weekday of this date is read.
        Calendar g = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        g.clear();
        g.set(ymd[0], ymd[1] - 1, ymd[2]);
        // lead is the count of blank cells before day 1. DAY_OF_WEEK runs from Sunday 1 to
        // Saturday 7, so % 7 puts Saturday at 0 for Jalali weeks, and (x + 5) % 7 puts Monday at 0
        // and Sunday at 6 for Gregorian weeks.
        int lead = jalali
                ? (g.get(Calendar.DAY_OF_WEEK) % 7)
                : ((g.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        // Each pass builds one row of 7 cells until lead + days cells are covered. For example,
        // lead 3 with 31 days gives 34 cells and 5 rows, with the last row padded by blanks.
        for (int i = 0; i < lead + days; i += 7) {
            row = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                // Cells whose day falls outside 1..days become blank, non-clickable cells.
                int day = i + d - lead + 1;
                TextView cell;
                if (day < 1 || day > days) {
                    cell = UiFactory.bodyText(context, "", 0, textColor);
                } else {
                    JalaliDate date = new JalaliDate(shownYear, shownMonth, day);
                    boolean start = bounds[0] != null && bounds[0].isSameDate(date);
                    boolean end = bounds[1] != null && bounds[1].isSameDate(date);
                    // Both ends must be set, and the comparison is inclusive, so the start and end
                    // dates count as inside too.
                    boolean inside = bounds[0] != null && bounds[1] != null
                            && bounds[0].compareTo(date) <= 0
                            && date.compareTo(bounds[1]) <= 0;
                    boolean isToday = today.isSameDate(date);
                    String label = persianDigits ? HistoryActivity.localizeNumber(day) : Integer.toString(day);
                    cell = UiFactory.bodyText(context, label, 12.5f,
                            start || end ? UiFactory.colorOf(context, R.color.expressive_on_primary) : textColor);
                    cell.setGravity(Gravity.CENTER);
                    // In range mode every day is selectable; in limited mode only days from
                    // minDate to maxDate inclusive are.
                    boolean selectable = maxDate == null
                            || (date.compareTo(maxDate) <= 0 && date.compareTo(minDate) >= 0);
                    if (!selectable) {
                        cell.setEnabled(false);
                        cell.setAlpha(0.35f);
                    } else {
                        // Highlights take precedence in order: the start/end fill beats today's
                        // outline, which beats the in-range tint.
                        if (start || end) {
                            cell.setBackground(UiFactory.roundedRect(context, accentColor, 10));
                        } else if (isToday) {
                            cell.setBackground(UiFactory.createCardBackground(context, Color.TRANSPARENT, 10, accentColor));
                        } else if (inside) {
                            // Keeps the accent's RGB and sets alpha 0x26 (38 of 255, about 15%)
                            // for a light fill.
                            cell.setBackground(UiFactory.roundedRect(context, (accentColor & 0x00FFFFFF) | 0x26000000, 10));
                        }
                        // The start suffix appears only in range mode; after that, end and then
                        // inside decide the spoken suffix.
                        cell.setContentDescription(formatDate(date, jalali, persianDigits)
                                + (start && maxDate == null ? " — " + context.getString(R.string.history_range_start)
                                        : (end ? " — " + context.getString(R.string.history_range_end)
                                                : (inside ? " — " + context.getString(R.string.history_range_selected) : ""))));
                        cell.setClickable(true);
                        cell.setFocusable(true);
                        cell.setSelected(start || end);
                        cell.setOnClickListener(new DialogClickListener(this, date, 1));
                    }
                }
                // Every cell, blanks included, is 48dp tall and takes an equal share of the row's
                // width, so the columns line up.
                row.addView(cell, new LinearLayout.LayoutParams(0,
                        UiFactory.dp(context, 48), 1));
            }
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Limited mode always shows bounds[0] in full. Range mode asks for a start, then asks for
        // an end while showing the start, then shows both, localizing digits when Persian digits
        // are on.
        summary.setText(maxDate != null ? formatDate(bounds[0], jalali, persianDigits)
                : (bounds[0] == null
                        ? context.getString(R.string.history_filter_pick_from)
                        : (bounds[1] == null
                                ? context.getString(R.string.history_filter_pick_to,
                                        persianDigits ? HistoryActivity.localizeDigits(bounds[0].toDisplayString())
                                                : bounds[0].toDisplayString())
                                : context.getString(R.string.history_filter_range_summary,
                                        persianDigits ? HistoryActivity.localizeDigits(bounds[0].toDisplayString())
                                                : bounds[0].toDisplayString(),
                                        persianDigits ? HistoryActivity.localizeDigits(bounds[1].toDisplayString())
                                                : bounds[1].toDisplayString()))));
    }

}
