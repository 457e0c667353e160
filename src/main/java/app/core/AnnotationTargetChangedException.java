/*
 * Checked exception with a fixed message, no cause and no extra fields.
 */
package app.core;

public final class AnnotationTargetChangedException extends Exception {
    public AnnotationTargetChangedException() {
        super("annotation target changed");
    }
}
