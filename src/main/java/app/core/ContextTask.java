/*
 * A Runnable that calls AmountFormatter.refresh with the stored context and flag. Both variants
 * make the same call, so the variant only tells instances apart.
 */
package app.core;

import android.content.Context;

public final class ContextTask implements Runnable {
    public final int variant;
    public final Context context;
    public final boolean flag;

    /**
     * Context and flag are fixed at construction and passed unchanged to AmountFormatter.refresh
     * each time run executes, on whichever thread runs it.
     */
    public ContextTask(int variant, Context context, boolean flag) {
        this.variant = variant;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                AmountFormatter.refresh(this.context, this.flag);
                return;
            default:
                AmountFormatter.refresh(this.context, this.flag);
                return;
        }
    }
}
