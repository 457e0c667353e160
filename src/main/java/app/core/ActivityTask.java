/*
 * The onboarding screen's actions, chosen by kind. Kind 0 answers a cancel on the lock panel by
 * clearing its entry, kind 1 is the back button and kind 2 the next button.
 */
package app.core;

import com.solnorel.balance.OnboardingActivity;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final OnboardingActivity activity;

    public ActivityTask(OnboardingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.lockView.reset();
                return;
            case 1:
                activity.goBack();
                return;
            default:
                activity.onNextClicked();
        }
    }
}
