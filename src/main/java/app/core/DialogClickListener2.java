/*
 * Handles a dialog button click by kind. Kinds 0 and 1 clear the AtomicBoolean they were given,
 * whichever button was pressed. Any other kind reports -1 to a PendingRefresh.
 */
package app.core;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                AtomicBoolean entryLoadActive = (AtomicBoolean) target;
                // Work that checks this flag, such as the note load in ViewUpdateRunnable, then
                // skips its lookup.
                entryLoadActive.set(false);
                return;
            case 1:
                AtomicBoolean snapshotLoadActive = (AtomicBoolean) target;
                snapshotLoadActive.set(false);
                return;
            default:
                ((PendingRefresh) target).onFinished(-1);
                return;
        }
    }
}
