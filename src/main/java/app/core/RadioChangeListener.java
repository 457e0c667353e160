/*
 * Restarts the HistoryEntryDialog preview with argument 0 whenever the checked radio button
 * changes, whichever button was picked.
 */
package app.core;

import android.widget.RadioGroup;

public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final HistoryEntryDialog target;
    public RadioChangeListener(HistoryEntryDialog target) {
        this.target = target;
    }
    @Override
    public final void onCheckedChanged(RadioGroup group, int id) {
        target.restartPreview(0L);
    }
}
