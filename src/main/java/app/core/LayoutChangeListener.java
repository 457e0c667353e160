/*
 * A one-shot layout listener with two modes, chosen by constructor. Mode 0 serves a
 * CommitmentsActivity row: once the view has nonzero width and height, it detaches itself and
 * posts a DeferredTask with the CommitmentDeepLink. Mode 1 waits for the TextView to have positive
 * width, then detaches itself and runs the TextAutoSizeTask.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final Object target;
    public final Object callback;
    public LayoutChangeListener(CommitmentsActivity activity, CommitmentDeepLink holder) {
        this.mode = 0;
        this.callback = activity;
        this.target = holder;
    }
    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot,
            int or, int ob) {
        switch (mode) {
            case 0:
                if (v.getWidth() <= 0 || v.getHeight() <= 0) return;
                v.removeOnLayoutChangeListener(this);
                CommitmentDeepLink h = (CommitmentDeepLink) target;
                v.post(new DeferredTask(this, h, v, 3));
                break;
            default:
                // r and l are the new right and left edges, so this waits for a positive width.
                if (r <= l) return;
                ((TextView) target).removeOnLayoutChangeListener(this);
                ((TextAutoSizeTask) callback).run();
                break;
        }
    }
    public LayoutChangeListener(TextView view, TextAutoSizeTask c) {
        this.mode = 1;
        this.target = view;
        this.callback = c;
    }
}
