/*
 * Click handler that removes the item at a fixed position from a shared list, then asks
 * HistoryActivity to re-render that list into the container and summary.
 */
package app.core;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.List;

public final class RemoveItemListener implements View.OnClickListener {
    public final HistoryActivity activity;
    public final int position;
    public final List items;
    public final LinearLayout container;
    public final TextView summary;
    public RemoveItemListener(HistoryActivity activity, int position, List items,
            LinearLayout container, TextView summary) {
        this.activity = activity;
        this.position = position;
        this.items = items;
        this.container = container;
        this.summary = summary;
    }
    @Override
    public final void onClick(View v) {
        // The position was captured when the listener was made; if the list has since shrunk below
        // it, nothing is removed, but the list is still re-rendered.
        if (position < items.size()) {
            items.remove(position);
        }
        activity.renderList(container, items, summary);
    }
}
