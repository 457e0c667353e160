/*
 * Runs a backup restore off the UI thread and hands the outcome back to the activity on its UI
 * thread. run passes the stored URI, password, loaded entities, options and replace flag to
 * UiFactory.restoreBackup, turns any failure into a string resource code, and posts an
 * ActionRunnable carrying both. On success the code stays 0; on failure the stats stay null,
 * because the assignment never happened.
 */
package app.core;

import android.net.Uri;
import android.util.Log;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public final class RestoreTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String password;
    public final LoadResult entities;
    public final Set options;
    public final boolean replace;

    public RestoreTask(MainActivity activity, Uri uri, String password, LoadResult entities, EnumSet options, boolean replace) {
        this.activity = activity;
        this.uri = uri;
        this.password = password;
        this.entities = entities;
        this.options = options;
        this.replace = replace;
    }

    @Override
    public final void run() {
        final ExecutorService executor = MainActivity.BACKGROUND_EXECUTOR;
        // One-element arrays give the success path and both catch branches a single slot each to
        // write, read once after the try.
        final int[] error = {0};
        final MergeStats[] stats = {null};
        try {
            stats[0] = UiFactory.restoreBackup(activity.getApplicationContext(), uri, password, entities, options,
                    replace);
        } catch (ErrorCodeException e) {
            error[0] = e.code;
        } catch (Exception e) {
            Log.w("BalanceBackup", "restore failed", e);
            error[0] = R.string.backup_error_generic;
        }
        final int code = error[0];
        final MergeStats result = stats[0];
        activity.runOnUiThread(new ActionRunnable(activity, code, uri, result, 5));
    }
}
