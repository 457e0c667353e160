/*
 * Small view and text helpers of the note editor: a LinearLayout of the given orientation and the
 * join of two strings.
 */
package app.core;

import android.content.Context;
import android.widget.LinearLayout;

public final class UiUtils {
    public static String concat(String first, String second) {
        return first + second;
    }

    public static LinearLayout newLinearLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }
}
