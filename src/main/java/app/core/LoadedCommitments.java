/*
 * The commitments a due dialog read again (CommitmentsActivity.loadCommitments), with the deep link
 * they were read for; items is null when the dialog could no longer save and nothing was read.
 */
package app.core;

import java.util.List;

public final class LoadedCommitments {
    public final List items;
    public final CommitmentDeepLink link;

    public LoadedCommitments(List items, CommitmentDeepLink link) {
        this.items = items;
        this.link = link;
    }
}
