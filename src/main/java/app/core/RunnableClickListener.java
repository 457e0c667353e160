/*
 * Adapts a MenuActionTask to a View click listener; whatever mode is given, each click runs the
 * action once on the calling thread.
 */
package app.core;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final MenuActionTask action;

    public RunnableClickListener(MenuActionTask action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
