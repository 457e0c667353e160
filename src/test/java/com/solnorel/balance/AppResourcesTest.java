/*
 * Runs under Robolectric on the app's own manifest and resources.
 */
package com.solnorel.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void loadsOwnManifestAndResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package name comes from the app's own manifest.
        assertEquals("com.solnorel.balance", context.getPackageName());
        // The plural string formatted for a count of 3 contains that 3.
        assertTrue(context.getResources().getQuantityString(R.plurals.stale_days, 3, 3).contains("3"));
        // GET_ACTIVITIES is needed, or the activities field of the package info stays null.
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The manifest declares seven activities.
        assertEquals(7, activities.length);
    }
}
