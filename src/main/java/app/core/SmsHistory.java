/*
 * The SMS history as the first run prepares it: load reads every bank SMS of the inbox into the
 * transactions store and tells whether the inbox could be read (false without the SMS permission).
 */
package app.core;

import android.content.Context;

public final class SmsHistory {
    public final Context context;

    public SmsHistory(Context context) {
        this.context = context;
    }

    public Boolean load() {
        if (!CashLock.canReadSms(context)) return false;
        CashLock.saveHistory(context, CashLock.loadSmsHistory(context));
        CashLock.refreshHistoryUsableSourceInMemory(context);
        return true;
    }
}
