/*
 * Mirrors each checkbox toggle of a multi-choice dialog into a boolean array owned by the caller,
 * who reads the final selections from that array.
 */
package app.core;

import android.content.DialogInterface;

/**
 * Stores each item's checked state into the shared array.
 */
public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The item position indexes the array directly, so the array must be at least as long as
        // the dialog's item list.
        this.checked[which] = isChecked;
    }
}
