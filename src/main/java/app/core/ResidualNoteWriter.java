/*
 * Background Runnable that saves a residual note for a history record and reports the result on
 * the UI thread. The write happens only while the dialog is still showing, the request id is still
 * the activity's current noteRequestId, and LockManager is not locked. The saved flag and any
 * runtime failure are handed to a SaveDialogTask.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ResidualNoteWriter implements Runnable {
    public final HistoryActivity activity;
    public final AtomicBoolean dialogStillShowing;
    public final int requestId;
    public final Context context;
    public final BalanceSnapshot noteRecord;
    public final String noteText;
    public final AtomicBoolean finished;
    public final int expectedVersion;
    public final AlertDialog dialog;
    public final EditText notes;

    public ResidualNoteWriter(HistoryActivity activity, AtomicBoolean dialogStillShowing, int requestId, Context context, BalanceSnapshot noteRecord, String noteText, AtomicBoolean finished, int expectedVersion, AlertDialog dialog, EditText notes) {
        this.activity = activity;
        this.dialogStillShowing = dialogStillShowing;
        this.requestId = requestId;
        this.context = context;
        this.noteRecord = noteRecord;
        this.noteText = noteText;
        this.finished = finished;
        this.expectedVersion = expectedVersion;
        this.dialog = dialog;
        this.notes = notes;
    }

    @Override
    public void run() {
        RuntimeException noteFailure = null;
        boolean saved = false;
        try {
            synchronized (CashLock.class) {
                // These checks run inside the CashLock monitor, so they and the write cannot
                // interleave with other holders of that monitor. A newer request id makes this run
                // a no-op with saved left false.
                if (dialogStillShowing.get() && requestId == activity.noteRequestId && !LockManager.locked) {
                    CashLock.writeResidualNote(context, noteRecord, noteText);
                    saved = true;
                }
            }
        } catch (RuntimeException failure) {
            noteFailure = failure;
            Log.w("BalanceHistory", "residual note write failed", failure);
        }
        final boolean writeFinished = saved;
        final RuntimeException writeFailure = noteFailure;
        // SaveDialogTask is posted in all three cases: saved, skipped or failed.
        activity.runOnUiThread(new SaveDialogTask(activity, finished, expectedVersion, dialogStillShowing, dialog, writeFinished, notes, writeFailure));
    }
}
