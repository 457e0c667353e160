/*
 * Registers a back-invoked listener on a dispatcher at the platform's default priority.
 */
package app.core;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    public static void register(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
