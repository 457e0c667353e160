package com.solnorel.balance;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import app.core.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The introduction's first page on a 2x screen: the welcome heading keeps the 10 dp gap below it
// (20 px), converted once.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class OnboardingActivityTest {
    @Test
    public void theWelcomePageSpacesItsHeadingInDp() throws Exception {
        AndroidKeyStoreStandIn.install();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                HistoryActivityTest.labelled(activity.contentLayout, activity.getString(R.string.onboarding_welcome_title)).getLayoutParams();
        assertEquals(20, params.bottomMargin);
    }
}
