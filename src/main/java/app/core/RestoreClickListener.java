/*
 * Turns the restore dialog's checkbox state into a set of entity types, then shows a progress
 * message and starts the restore on a new thread.
 */
package app.core;

import android.content.DialogInterface;
import android.net.Uri;

import com.solnorel.balance.MainActivity;
import com.solnorel.balance.R;

import java.util.EnumSet;

public final class RestoreClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String password;
    public final EntityType[] types;
    public final boolean[] selected;
    public final Uri uri;

    public RestoreClickListener(MainActivity activity, EntityType[] types, boolean[] selected, Uri uri, String password) {
        this.activity = activity;
        this.types = types;
        this.selected = selected;
        this.uri = uri;
        this.password = password;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EnumSet selectedTypes = EnumSet.noneOf(EntityType.class);
        // selected runs parallel to types and must hold one more flag than there are types,
        // because that extra flag is read below.
        int index = 0;
        while (true) {
            EntityType[] allTypes = this.types;
            if (index >= allTypes.length) {
                break;
            }
            if (this.selected[index]) {
                selectedTypes.add(allTypes[index]);
            }
            index++;
        }
        // The flag after the type flags is an extra restore option.
        boolean extraChecked = this.selected[this.types.length];
        // Nothing starts unless requiresUnlock() returns true, and the gathered choices are then
        // discarded.
        if (!activity.requiresUnlock()) {
            return;
        }
        activity.showProgress(activity.getString(R.string.backup_progress_restoring));
        // Each restore gets a LoadResult over a fresh one-element long array.
        new Thread(new RestoreTask(activity, this.uri, this.password,
                new LoadResult(activity, new long[]{0}), selectedTypes, extraChecked)).start();
    }
}
