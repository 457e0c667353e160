/*
 * Click listener for a two-way choice. Choice 0 writes true and any other choice writes false into
 * the shared one-element array. It then runs the same onConfirm task in both cases.
 */
package app.core;

import android.view.View;

public final class ConfirmChoiceListener implements View.OnClickListener {
    public final int choice;
    public final boolean[] result;
    public final UiUpdateTask onConfirm;

    public ConfirmChoiceListener(boolean[] result, UiUpdateTask onConfirm, int choice) {
        super();
        this.choice = choice;
        this.result = result;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(View view) {
        switch (choice) {
            case 0: {
                // The array is shared with the creator and is the only way the answer leaves this
                // listener. It is written before onConfirm.run(), so the value is already in place
                // when onConfirm starts.
                result[0] = true;
                onConfirm.run();
                break;
            }
            default: {
                result[0] = false;
                onConfirm.run();
            }
        }
    }
}
