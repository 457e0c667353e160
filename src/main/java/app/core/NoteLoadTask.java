/*
 * Reads one metadata note in the background and always posts the outcome to the UI thread as a
 * `NoteDialogTask`. The read happens only while the request is still active and current and the
 * lock is off. Read failures are logged and passed along instead of thrown.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NoteLoadTask implements Runnable {
    public final HistoryActivity activity;
    public final AtomicBoolean active;
    public final int generation;
    public final Context context;
    public final String key;
    public final int kind;
    public final AlertDialog dialog;
    public final BalanceSnapshot callback;

    public NoteLoadTask(HistoryActivity activity,
                        AtomicBoolean active,
                        int generation,
                        Context context,
                        String key,
                        int kind,
                        AlertDialog dialog,
                        BalanceSnapshot callback) {
        this.activity = activity;
        this.active = active;
        this.generation = generation;
        this.context = context;
        this.key = key;
        this.kind = kind;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean loaded = false;
        String metadata = null;
        RuntimeException error = null;
        try {
            synchronized (CashLock.class) {
                // Skipped if the dialog was deactivated, a newer note request replaced this one,
                // or the lock engaged. The task then reports loaded false with no error.
                if (active.get() && generation == activity.noteGeneration
                        && !LockManager.locked) {
                    CashLock.prepare(context);
                    try {
                        metadata = UiFactory.readNote(context, key);
                    } catch (Exception unavailable) {
                        // Wrapping checked failures in a RuntimeException lets the single catch
                        // below handle every read failure.
                        throw new IllegalStateException("metadata note read failed", unavailable);
                    }
                    // Set only after a successful read, so loaded true with a null note means the
                    // read succeeded but found no note.
                    loaded = true;
                }
            }
        } catch (RuntimeException readFailure) {
            error = readFailure;
            Log.w("BalanceHistory", "residual note metadata read failed",
                    readFailure);
        }
        // Posted on every path that ends normally, so the dialog always gets an answer. An Error
        // is not caught, and then nothing is posted.
        activity.runOnUiThread(new NoteDialogTask(
                activity, kind, generation, active, dialog, loaded,
                callback, metadata, error));
    }
}
