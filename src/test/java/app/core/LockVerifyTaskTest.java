/*
 * Checks the lock panel's code entry against the code stored in setUp, counting wrong entries and
 * enforcing the lockout. Each entry sets the session locked, types the code into the panel and
 * submits it. It then sleeps and idles the main looper until panel.ready turns false or 500 rounds
 * pass, and the result is read from LockManager.locked.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// A code set up through LockManager, then entered on the lock panel: submit hands it to
// LockVerifyTask, whose LockCheckTask unlocks the session or counts the failure.
@RunWith(RobolectricTestRunner.class)
public class LockVerifyTaskTest {
    private Activity activity;
    private CollapsiblePanel panel;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockManager.setUp(activity, "1234", true, false);
        panel = new CollapsiblePanel(activity);
        // Automatic fingerprint is off, so only a typed code can unlock.
        panel.setAutoFingerprintEnabled(false);
        activity.setContentView(panel);
        panel.showLock();
    }

    private boolean enter(String code) throws Exception {
        // Each entry starts locked, so the result shows only whether this code unlocked.
        LockManager.locked = true;
        panel.input.setLength(0);
        panel.input.append(code);
        panel.submit();
        // Up to 500 rounds of a 10 ms sleep and a main-looper idle, about five seconds, stopping
        // early once panel.ready is false.
        for (int i = 0; i < 500 && panel.ready; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return !LockManager.locked;
    }

    @Test
    public void theRightCodeUnlocksAndAWrongOneCountsAFailure() throws Exception {
        SharedPreferences prefs = LockManager.prefs(activity);
        assertNotEquals("1234", prefs.getString("lock_hash", null));
        assertFalse(enter("4321"));
        // The wrong code adds one attempt; the right code then clears the count.
        assertEquals(1, prefs.getInt("lock_attempts", 0));
        assertTrue(enter("1234"));
        assertEquals(0, prefs.getInt("lock_attempts", 0));
    }

    @Test
    public void theFifthWrongCodeLocksOutEvenTheRightOneForThirtySeconds() throws Exception {
        for (int i = 0; i < 5; i++) assertFalse(enter("0000"));
        assertTrue(LockManager.lockoutRemaining(activity, LockManager.prefs(activity)) > 25_000L);
        // During the lockout even the right code is refused.
        assertFalse(enter("1234"));
        // Idling the looper for 31 seconds carries past the 30 second lockout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(enter("1234"));
    }
}
