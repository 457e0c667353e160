/*
 * Animator listener that copies the current animated value into the progress of every
 * ShimmerDrawable in the activity's shimmerDrawables list, then invalidates each drawable so it
 * redraws.
 */
package app.core;

import android.animation.ValueAnimator;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;

public final class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final HistoryActivity activity;

    public ProgressUpdateListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Float values; any other type makes this cast throw.
        final float progress = (Float) animator.getAnimatedValue();
        final ArrayList drawables = activity.shimmerDrawables;
        final int size = drawables.size();
        for (int index = 0; index < size; index++) {
            final ShimmerDrawable shimmerDrawable = (ShimmerDrawable) drawables.get(index);
            shimmerDrawable.progress = progress;
            shimmerDrawable.invalidateSelf();
        }
    }
}
