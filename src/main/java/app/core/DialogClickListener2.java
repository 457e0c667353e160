/*
 * Handles a dialog button click by kind. Kinds 0 and 1 clear the AtomicBoolean they were given,
 * whichever button was pressed. Any other kind reports -1 to a PendingRefresh.
 */
package app.core;

import android.content.DialogInterface;
import android.os.Handler;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                AtomicBoolean atomicBoolean = (AtomicBoolean) obj;
                Handler handler = HistoryActivity.MAIN_HANDLER;
                // Work that checks this flag, such as the note load in ViewUpdateRunnable, then
                // skips its lookup.
                atomicBoolean.set(false);
                return;
            case 1:
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) obj;
                Handler handler2 = HistoryActivity.MAIN_HANDLER;
                atomicBoolean2.set(false);
                return;
            default:
                ((PendingRefresh) obj).onFinished(-1);
                return;
        }
    }
}
