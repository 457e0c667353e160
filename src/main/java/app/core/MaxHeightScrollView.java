/*
 * ScrollView that caps its height at maxHeight while letting smaller bounded specs through.
 */
package app.core;

import android.widget.ScrollView;

import com.solnorel.balance.HistoryActivity;

public final class MaxHeightScrollView extends ScrollView {
    public final int maxHeight;

    public MaxHeightScrollView(HistoryActivity activity, int maxHeight) {
        super(activity);
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(heightSpec);
        int size = MeasureSpec.getSize(heightSpec);
        int spec = this.maxHeight;
        // A bounded spec within the cap passes unchanged. Mode 0 (unspecified) or a larger size
        // becomes AT_MOST maxHeight (Integer.MIN_VALUE is the AT_MOST mode), so EXACTLY 800 with a
        // cap of 500 becomes AT_MOST 500.
        if (mode != 0 && size <= spec) {
            spec = heightSpec;
        } else {
            spec = MeasureSpec.makeMeasureSpec(spec, Integer.MIN_VALUE);
        }
        super.onMeasure(widthSpec, spec);
    }
}
