/*
 * A click that stands in for another control, by mode: mode 1 runs the Runnable it holds (the add
 * button of the note dialog's tag row runs the same handler as the keyboard's done key), mode 3
 * toggles the CheckBox of a clicked row, so the whole row acts as its checkbox.
 */
package app.core;

import android.view.View;
import android.widget.CompoundButton;

public final class CheckToggleListener implements View.OnClickListener {
    public final Object target;
    public final int mode;

    public CheckToggleListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 1) ((Runnable) target).run();
        else ((CompoundButton) target).toggle();
    }
}
