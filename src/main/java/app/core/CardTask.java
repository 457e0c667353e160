/*
 * The UI-thread end of a deep-link reload of the commitments screen (ActionRunnable kind 3): kind
 * 1 marks the linked commitment and shows the commitments read, unless nothing was read, a newer
 * load began (opSeq) or the screen is no longer active.
 */
package app.core;

import com.solnorel.balance.CommitmentsActivity;

public final class CardTask implements Runnable {
    public final int kind;
    public final CommitmentsActivity activity;
    public final int opSeq;
    public final LoadedCommitments card;

    public CardTask(CommitmentsActivity activity, int opSeq, LoadedCommitments card, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.opSeq = opSeq;
        this.card = card;
    }

    @Override
    public final void run() {
        CommitmentsActivity a = activity;
        if (card.items == null || opSeq != a.loadGeneration || !a.isActive()) return;
        a.updateSelection(card.link);
        a.items = card.items;
        a.render();
    }
}
