/*
 * Asks CommitmentReminderJobs to repair every commitment reminder after boot, a clock or time zone
 * change, an app update, a change in exact-alarm permission, or the app's own retry broadcast.
 * Each accepted action calls requestRepair with a null commitment id, and only the retry action
 * passes true for the third argument.
 */
package com.solnorel.balance;

import app.core.CommitmentReminderJobs;
import app.core.DispatchTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CommitmentBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Retry is checked first, and the system actions are accepted only when it is false; any
        // other action returns before goAsync is called.
        boolean retry = "com.example.balance.RETRY_COMMITMENT_JOB".equals(intent.getAction());
        if (!retry
                && !"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
                && !"android.intent.action.TIME_SET".equals(intent.getAction())
                && !"android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction())
                && !"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())
                && !"android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(intent.getAction())) {
            return;
        }
        // The PendingResult is wrapped in a DispatchTask so the broadcast stays open while the
        // repair is requested.
        PendingResult pr = goAsync();
        try {
            if (retry) {
                CommitmentReminderJobs.requestSchedule(context, null, true, new DispatchTask(pr, 1));
            } else {
                CommitmentReminderJobs.requestSchedule(context, null, false, new DispatchTask(pr, 1));
            }
        } catch (RuntimeException e) {
            // A failure while starting the repair still finishes the broadcast.
            pr.finish();
        }
    }
}
