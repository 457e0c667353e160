/*
 * Handles a commitment reminder alarm by passing the named commitment to
 * CommitmentReminderJobs.requestRepair with the retry flag set to false. Broadcasts with another
 * action, or with a missing or empty commitment_id, are dropped.
 */
package com.solnorel.balance;

import app.core.CommitmentReminderJobs;
import app.core.DispatchTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CommitmentAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.example.balance.COMMITMENT_REMIND".equals(intent.getAction())) {
            return;
        }
        String commitmentId = intent.getStringExtra("commitment_id");
        if (commitmentId == null || commitmentId.isEmpty()) {
            return;
        }
        // goAsync keeps the broadcast open after onReceive returns; its PendingResult travels
        // inside the DispatchTask given to requestRepair.
        PendingResult pr = goAsync();
        try {
            DispatchTask task = new DispatchTask(pr, 1);
            if (!commitmentId.isEmpty()) {
                CommitmentReminderJobs.requestSchedule(context, commitmentId, false, task);
                return;
            }
            synchronized (CommitmentReminderJobs.stateLock) {
            }
            CommitmentReminderJobs.runAndNotify(task);
        } catch (RuntimeException e) {
            // If scheduling throws, the broadcast is finished here so that it is not left open.
            pr.finish();
        }
    }
}
