/*
 * Back callback for the onboarding screen that forwards each back gesture to
 * OnboardingActivity.goBack.
 */
package app.core;

import android.window.OnBackInvokedCallback;

import com.solnorel.balance.OnboardingActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final OnboardingActivity activity;

    public BackInvokedListener(OnboardingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        OnboardingActivity host = activity;
        int step = OnboardingActivity.INITIAL_STEP;
        // Every invocation calls goBack; this callback does no step check of its own.
        host.goBack();
    }
}
