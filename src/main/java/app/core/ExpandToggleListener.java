/*
 * Toggles whether a month or day row of the history list is expanded, keeping the state as keys in
 * the activity's expandedMonths and expandedDays sets and then redrawing. selected records the
 * row's state when the listener was made, so each redraw needs fresh listeners for the toggle to
 * keep alternating. A day missing from loadedDays is not expanded here; loadDay is called for it
 * instead.
 */
package app.core;

import android.view.View;
import android.widget.LinearLayout;

import com.solnorel.balance.HistoryActivity;

import java.util.List;
import java.util.Set;

/**
 * Expand/collapse row listener.
 *  mode 0: expands or collapses a month.
 *  other: expands or collapses a day, loading it first when it is not loaded yet.
 */
public final class ExpandToggleListener implements View.OnClickListener {
    public final int mode;
    public final HistoryActivity activity;
    /**
     * The row's expanded state at construction time; true makes the click collapse the row.
     */
    public final boolean selected;
    public final Object item;
    public final LinearLayout container;
    public final List rows;

    public ExpandToggleListener(HistoryActivity activity,
                         boolean selected,
                         Object item,
                         LinearLayout container,
                         List rows,
                         int mode) {
        this.mode = mode;
        this.activity = activity;
        this.selected = selected;
        this.item = item;
        this.container = container;
        this.rows = rows;
    }

    @Override
    public void onClick(View v) {
        switch (mode){
            case 0:{
                MonthSummary group = (MonthSummary) item;
                Set months = activity.expandedMonths;
                boolean checked = selected;
                // monthKey identifies the month in expandedMonths; adding a key already present or
                // removing one that is absent leaves the set unchanged.
                String key = group.monthKey();
                if (checked) {
                    months.remove(key);
                } else {
                    months.add(key);
                }
                activity.renderMonths(container, rows);
                break;
            }
            default:{
                // The item is a HistoryDay whose store holds the day's date; date.key() is the
                // key used in both expandedDays and loadedDays.
                JalaliDate date = ((HistoryDay) item).store;
                Set days = activity.expandedDays;
                boolean checked = selected;
                LinearLayout dayList = container;
                List periods = rows;
                if (checked) {
                    days.remove(date.key());
                    activity.renderDays(dayList, periods);
                } else if (activity.loadedDays.containsKey(date.key())) {
                    days.add(date.key());
                    activity.renderDays(dayList, periods);
                } else {
                    activity.loadDay(date.key(), null, false);
                }
                break;
            }
        }
    }
}
