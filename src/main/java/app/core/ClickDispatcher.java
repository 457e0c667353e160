/*
 * Routes a click to one of three CollapsiblePanel actions chosen by the variant: 0 calls
 * onPrimaryClick, 1 calls onSecondaryClick, and any other value runs the panel's actionCallback.
 * Nothing happens when that callback is null.
 */
package app.core;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int variant;
    public final CollapsiblePanel panel;

    public ClickDispatcher(CollapsiblePanel panel, int variant) {
        this.variant = variant;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                this.panel.onPrimaryClick();
                return;
            case 1:
                this.panel.onSecondaryClick();
                return;
            default:
                // The callback is read at click time, so a callback assigned after this listener
                // was created still runs.
                Runnable runnable = this.panel.actionCallback;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
        }
    }
}
