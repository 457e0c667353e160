/*
 * Work the reminder job does for one queued commitment id: its reminder is brought in line with
 * the stored commitment (alarm set, moved or cancelled; a passed reminder shown).
 */
package app.core;

import android.content.Context;

public final class AppSupport {
    public static void clearReminder(Context context, String id, StopSignal stop) {
        UiFactory.applyCommitment(context, id, UiFactory.loadCommitment(context, id, stop), stop);
    }
}
