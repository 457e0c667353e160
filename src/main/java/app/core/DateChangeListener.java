/*
 * The day-tap callback of the cash entry's date picker (kind 0). The picked day is kept in the
 * calendar's bounds and read when OK is pressed (DialogShowListener), so a tap needs no further
 * step here.
 */
package app.core;

import java.util.function.Consumer;

public final class DateChangeListener implements Consumer<JalaliDate> {
    public final HistoryDialogController host;
    public final int kind;

    public DateChangeListener(HistoryDialogController host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    // Kind 1: the history screen's custom range picker, whose Apply button reads the bounds.
    public DateChangeListener(com.solnorel.balance.HistoryActivity activity, int kind) {
        this((HistoryDialogController) null, kind);
    }

    @Override
    public final void accept(JalaliDate date) {
    }
}
