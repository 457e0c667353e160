/*
 * Clears a shared flag when the view leaves its window. Every mode does the same thing, and
 * attaching never sets the flag back.
 */
package app.core;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WindowAttachListener implements View.OnAttachStateChangeListener {
    public final AtomicBoolean attached;
    public final int mode;

    public WindowAttachListener(AtomicBoolean attached, int mode) {
        this.mode = mode;
        this.attached = attached;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // only detaching is tracked
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Every mode clears the flag, so the mode value changes nothing here.
        switch (mode) {
            case 0: attached.set(false); break;
            case 1: attached.set(false); break;
            case 2: attached.set(false); break;
            default: attached.set(false); break;
        }
    }

}
