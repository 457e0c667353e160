/*
 * A LinearLayout that reports Button's class name to accessibility services, so the whole
 * container is announced as one button.
 */
package app.core;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ButtonLayout extends LinearLayout {
    @Override
    public final CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }

    public ButtonLayout(Context context) {
        super(context);
    }
}
