/*
 * JobInfo settings of API 31 and later, kept apart so older devices never load them.
 */
package app.core;

import android.app.job.JobInfo;

public final class JobCompat {
    /** Asks JobScheduler to run the job as expedited work. */
    public static void markExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }
}
