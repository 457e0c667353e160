/*
 * Callback interface that receives a single long timestamp value.
 */
package app.core;

public interface LongListener {

    void onTimestamp(long timestamp);
}
