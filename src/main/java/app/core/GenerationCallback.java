/*
 * Told each time code reaches a generation's files, no-backup or database paths.
 */
package app.core;

public interface GenerationCallback {
    void onAccess();
}
