/*
 * Receives progress of a long task (a count, a percentage or a message resource, as the task
 * defines) so it can be shown on the UI thread.
 */
package app.core;

public interface ProgressCallback {
    void onProgress(int progress);

    /** Counted progress: done of total items; a callback that shows no bar ignores it. */
    default void onProgress(long done, long total) {
    }
}
