/*
 * Gives the threads of an executor a name after its kind, so a thread dump shows whose worker it
 * is: 2 the history dialog worker, 4 the main screen's background worker.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 2:
                return new Thread(runnable, "history-dialog");
            case 4:
                return new Thread(runnable, "main-background");
            default:
                return new Thread(runnable, "worker-" + kind);
        }
    }
}
