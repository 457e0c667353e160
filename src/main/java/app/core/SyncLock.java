/*
 * Monitor for merging account data into SharedPreferences: whoever loads, compares and saves that
 * data holds SyncLock.class, so two merges cannot interleave.
 */
package app.core;

public final class SyncLock {
}
