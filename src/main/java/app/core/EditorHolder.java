/*
 * Returns the stored DbSession only while open is set and that session is the one
 * EditorRegistry.current holds; otherwise it throws IllegalStateException.
 */
package app.core;

public final class EditorHolder {
    public boolean open;
    public Object editor;
    public DataSource getEditor() {
        if (open) {
            Object current = EditorRegistry.current.get();
            DataSource session = (DataSource) editor;
            if (current == session) {
                return session;
            }
        }
        throw new IllegalStateException("closed editor");
    }
}
