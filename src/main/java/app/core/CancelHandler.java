/*
 * Reacts to a dialog being cancelled in one of two ways, chosen by the variant given at
 * construction. Variants 0 and 1 clear an AtomicBoolean passed as the target. Any other variant
 * treats the target as a HistoryEntryDialog and, if it holds a recovery draft, shows that draft
 * again through its host.
 */
package app.core;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int variant;
    public final Object target;

    public CancelHandler(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.variant) {
            case 0:
                ((AtomicBoolean) this.target).set(false);
                return;
            case 1:
                ((AtomicBoolean) this.target).set(false);
                return;
            default:
                HistoryEntryDialog historyEntryDialog = (HistoryEntryDialog) this.target;
                HistoryRow draft = historyEntryDialog.recoveryDraft;
                // The draft is shown again only while this dialog is still the host's current
                // session, so a cancel from a dialog that has already been replaced does nothing.
                if (draft != null && historyEntryDialog.host.session == historyEntryDialog) {
                    historyEntryDialog.host.show(draft, null);
                }
                return;
        }
    }
}
