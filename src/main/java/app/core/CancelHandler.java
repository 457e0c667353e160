/*
 * Reacts to a dialog being cancelled in one of two ways, chosen by the variant given at
 * construction. Variants 0 and 1 clear an AtomicBoolean passed as the target. Any other variant
 * treats the target as a HistoryEntryDialog and, if it holds a recovery draft, shows that draft
 * again through its host.
 */
package app.core;

import android.content.DialogInterface;
import android.os.Handler;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int variant;
    public final Object target;

    public CancelHandler(Object obj, int i) {
        this.variant = i;
        this.target = obj;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.variant) {
            case 0:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                Handler handler = HistoryActivity.MAIN_HANDLER;
                atomicBoolean.set(false);
                return;
            case 1:
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.target;
                Handler handler2 = HistoryActivity.MAIN_HANDLER;
                atomicBoolean2.set(false);
                return;
            default:
                HistoryEntryDialog historyEntryDialog = (HistoryEntryDialog) this.target;
                HistoryRow valueRecord = historyEntryDialog.recoveryDraft;
                // The draft is shown again only while this dialog is still the host's current
                // session, so a cancel from a dialog that has already been replaced does nothing.
                if (valueRecord != null && historyEntryDialog.host.session == historyEntryDialog) {
                    historyEntryDialog.host.show(valueRecord, null);
                }
                return;
        }
    }
}
