/*
 * Adds a child to a LinearLayout with the given width and height.
 */
package app.core;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LayoutHelper {
    public static void addSized(int width, int height, LinearLayout parent, TextView child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height));
    }
}
