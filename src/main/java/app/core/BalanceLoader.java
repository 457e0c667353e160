/*
 * A background task that opens the cash store for the given context and returns whatever its
 * load() yields.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.Callable;

public final class BalanceLoader implements Callable {
    public final Context context;

    public BalanceLoader(Context context) {
        this.context = context;
    }

    @Override
    public final Object call() {
        return CashLock.openStore(this.context, null).load();
    }
}
