/*
 * Tests LockManager's stored code, its failure lockout and its session lock. setUp resets the
 * static state and stores the code 1234 for a fresh activity. The tests then read the salt and
 * hash from its preferences, record failures while ShadowSystemClock moves elapsed time forward,
 * and move the activity between background and foreground. Lockout and session checks depend on
 * that elapsed time.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a test, so each test starts unlocked, in the
        // background and with no picker pending.
        LockManager.locked = false;
        LockManager.foreground = false;
        LockManager.lastTickElapsed = 0L;
        LockManager.pendingLock = false;
        LockManager.clearPicker();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockManager.setUp(activity, "1234", true, false);
        prefs = LockManager.prefs(activity);
    }

    @Test
    public void theCodeIsKeptAsASaltedHashThatOnlyItMatches() throws Exception {
        String hash = prefs.getString("lock_hash", null);
        byte[] salt = Base64.decode(prefs.getString("lock_salt", null), Base64.NO_WRAP);
        assertNotEquals("1234", hash);
        // Rehashing 1234 with the stored salt and the same 100000 argument reproduces the stored
        // hash, while 1235 does not.
        assertArrayEquals(Base64.decode(hash, Base64.NO_WRAP), LockManager.hashPin("1234", salt, 100000));
        assertFalse(java.util.Arrays.equals(Base64.decode(hash, Base64.NO_WRAP), LockManager.hashPin("1235", salt, 100000)));
        assertTrue(LockManager.storedMatches(prefs, prefs.getString("lock_salt", null), hash, 100000));
    }

    @Test
    public void theFifthWrongCodeLocksOutForThirtySecondsThenSixty() {
        // Four failures give no lockout; the fifth starts a 30 second lockout and resets the
        // attempt counter to 0.
        for (int i = 0; i < 4; i++) LockManager.recordFailure(activity, prefs);
        assertEquals(0L, LockManager.lockoutRemaining(activity, prefs));
        LockManager.recordFailure(activity, prefs);
        assertEquals(30_000L, LockManager.lockoutRemaining(activity, prefs));
        assertEquals(0, prefs.getInt("lock_attempts", 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(0L, LockManager.lockoutRemaining(activity, prefs));
        // Once the first lockout has run out, five more failures give 60 seconds, twice the first.
        for (int i = 0; i < 5; i++) LockManager.recordFailure(activity, prefs);
        assertEquals(60_000L, LockManager.lockoutRemaining(activity, prefs));
        // resetFailures clears the running lockout as well as the count.
        LockManager.resetFailures(prefs);
        assertEquals(0L, LockManager.lockoutRemaining(activity, prefs));
    }

    @Test
    public void theSessionLocksAfterAMinuteAwayButNotForAPickerItOpened() {
        LockManager.recordBackground(activity);
        // Thirty seconds away is under the limit, so coming back does not lock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        LockManager.attachForeground(activity);
        assertFalse(LockManager.locked);
        LockManager.recordBackground(activity);
        // While a picker the app opened is pending, even 90 seconds away does not lock.
        LockManager.awaitingPicker = true;
        LockManager.pickerStartedAt = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        LockManager.attachForeground(activity);
        assertFalse(LockManager.locked);
        LockManager.clearPicker();
        LockManager.recordBackground(activity);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // With the picker cleared, 61 seconds passes the one-minute limit and resumeSession locks.
        LockManager.resumeSession();
        assertTrue(LockManager.locked);
    }
}
