/*
 * Callback that receives an EditorHolder through onResult.
 */
package app.core;

public interface ResultListener {
    void onResult(EditorHolder result);
}
