/*
 * Gives a card's click action a spoken label: screen readers announce the hint (for example
 * "open cash history") as the card's click action instead of a generic "double tap to activate".
 */
package app.core;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ActionAccessibilityDelegate extends View.AccessibilityDelegate {
    public final String hint;

    public ActionAccessibilityDelegate(String hint) {
        this.hint = hint;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, hint));
    }
}
