/*
 * Fits a TextView's text to its content width by stepping the size down in sp from maxSize until
 * the measured text fits, and falls back to minSize.
 */
package app.core;

import android.util.TypedValue;
import android.widget.TextView;

public final class TextAutoSizeTask implements Runnable {
    public final float maxSize;

    public final float minSize;

    public final TextView view;

    public TextAutoSizeTask(TextView view, float maxSize, float minSize) {
        this.view = view;
        this.maxSize = maxSize;
        this.minSize = minSize;
    }

    @Override
    public final void run() {
        final float availableWidth = (float)(view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        // A view with no content width, such as one not yet laid out, is left unchanged.
        if (availableWidth > 0.0f) {
            // Shrink one sp at a time until the text fits, but never below the minimum.
            float maxSize;
            // Example: max 24 and min 20 try 24, 23, 22 and 21; if none fits, 20 is set after the
            // loop without being measured.
            for (maxSize = this.maxSize; maxSize > this.minSize; --maxSize) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
                if (view.getPaint().measureText(view.getText().toString()) <= availableWidth) {
                    return;
                }
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.minSize);
        }
    }
}
