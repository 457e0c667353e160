/*
 * Delivers a commitment summary computed elsewhere to a BalanceView, discarding it when it is out
 * of date and refreshing the dashboard when it is applied.
 */
package app.core;

/** Applies a finished commitment summary to a {@link BalanceView} on its owner's thread. */
    public final class ViewRefreshTask implements Runnable {
        public final BalanceView view;
        public final boolean force;
        public final int generation;
        public final LoadResult result;
        public final boolean animate;

        public ViewRefreshTask(BalanceView view, boolean force, int generation,
                        LoadResult result, boolean animate) {
            this.view = view;
            this.force = force;
            this.generation = generation;
            this.result = result;
            this.animate = animate;
        }

        @Override
        public void run() {
            BalanceView balance = this.view;
            // Cleared first so that the hidden and stale paths below also leave room for a new
            // request.
            balance.summaryInFlight = false;
            if (!balance.canShowSensitive()) return;
            // A result is stale when forced or when summaryVersion moved on, e.g. generation 3
            // against version 4; it is dropped and a fresh summary requested.
            if (force || generation != balance.summaryVersion) {
                balance.requestCommitmentSummary();
                return;
            }
            balance.commitmentsRequestedEmpty = result == null;
            // A null result only replaces totals when none are ready yet, so an empty reply never
            // wipes totals already shown.
            if (result != null || !balance.commitmentsReady) {
                balance.commitmentTotals = result;
                balance.hasCommitments = animate;
                balance.commitmentsReady = true;
                balance.commitmentsStale = result != null;
                balance.commitmentsDirty = false;
            }
            balance.invalidate();
            RenderState summary = balance.activity.balanceController;
            if (summary != null) summary.updateContent();
        }
    }
