/*
 * A Runnable that needs no target. Kind 1 ends a cash-entry session on the main screen: the warmed
 * history may no longer match the stored cash entries, so it is dropped.
 */
package app.core;

public final class SimpleAction implements Runnable {
    public final int kind;

    public SimpleAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        HistoryWarmup.invalidate();
    }
}
