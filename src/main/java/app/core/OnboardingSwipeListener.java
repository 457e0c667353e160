/*
 * Turns a horizontal swipe over the onboarding content into a page change. The touch start is kept
 * on the activity (swipeStartX, swipeStartY); on release a mostly horizontal move of at least 80 dp
 * goes to the next page when it points toward the reading end (left in a left-to-right layout,
 * right in a right-to-left one) and back otherwise. The event is never consumed, so the content
 * still scrolls vertically.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;

import com.solnorel.balance.OnboardingActivity;

public final class OnboardingSwipeListener implements View.OnTouchListener {
    public final OnboardingActivity activity;

    public OnboardingSwipeListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnboardingActivity a = activity;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                a.swipeStartX = event.getX();
                a.swipeStartY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - a.swipeStartX;
                float dy = event.getY() - a.swipeStartY;
                // Short or mostly vertical moves are scrolls, not page swipes.
                if (Math.abs(dx) < a.dpToPx(80) || Math.abs(dx) < 2 * Math.abs(dy)) break;
                boolean rtl = a.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                // The buttons keep their own rules (the SMS request, the lock, the first page), so
                // a swipe runs the same code a tap on next or back would.
                if (dx < 0 != rtl) {
                    a.onNextClicked();
                } else {
                    a.goBack();
                }
                break;
            }
        }
        return false;
    }
}
