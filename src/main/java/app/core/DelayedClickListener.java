/*
 * Click listener for the dashboard's footer dock: the action is posted to the clicked view rather
 * than run inside the click, so the press ripple is drawn before the action (often opening another
 * screen) takes the main thread.
 */
package app.core;

import android.view.View;

public final class DelayedClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public DelayedClickListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        view.post(action);
    }
}
