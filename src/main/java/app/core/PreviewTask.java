/*
 * Work of a history entry dialog, by mode. Mode 0 is the dialog's refreshTask: it computes the
 * cash preview of the pending amount on the controller's worker thread (CashHistoryLoader), and
 * pauses further posts until that result comes back as HistoryTask2 kind 0. Mode 1 runs when the
 * dialog is dismissed: it stops the previews and, while the dialog is still the controller's
 * session, ends the session and tells the controller's owner.
 */
package app.core;

public final class PreviewTask implements Runnable {
    public final HistoryEntryDialog dialog;
    public final int mode;

    public PreviewTask(HistoryEntryDialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void run() {
        HistoryEntryDialog d = dialog;
        HistoryDialogController host = d.host;
        switch (mode) {
            case 0: {
                Long amount = d.pendingValue;
                if (!d.isActive() || d.locked || amount == null) return;
                d.paused = true;
                HistoryDialogController.executor.execute(new CashHistoryLoader(d, d.requestId,
                        host.activity.getApplicationContext(), d.dateMillis, amount));
                return;
            }
            default: {
                d.cancelPreview();
                if (host.session == d) {
                    host.session = null;
                    host.onDismiss.run();
                }
            }
        }
    }
}
