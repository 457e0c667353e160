/*
 * Static one-line wrappers that mark a TextView as an accessibility heading and a layout as
 * screen-reader focusable.
 */
package app.core;

import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AccessibilityHelper {
    public static void markHeading(TextView textView) {
        textView.setAccessibilityHeading(true);
    }

    public static void markAsHeading(TextView textView) {
        markHeading(textView);
    }

    public static void makeScreenReaderFocusable(LinearLayout linearLayout) {
        linearLayout.setScreenReaderFocusable(true);
    }
}
