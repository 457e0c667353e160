/*
 * Callback that receives a Holder through onResult.
 */
package app.core;

public interface ResultListener {
    void onResult(Holder result);
}
