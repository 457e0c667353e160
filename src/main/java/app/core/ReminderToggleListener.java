/*
 * Reacts to the reminder switch. Checking it shows the details container and, when exact alarms
 * cannot be scheduled, the permission hint. On API 33 and later it also asks for the notification
 * permission while that permission is not granted and permissionRequested[0] is false. Unchecking
 * hides both views.
 */
package app.core;

import android.os.Build;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.CommitmentsActivity;

public final class ReminderToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final CommitmentsActivity activity;
    public final LinearLayout detailsContainer;
    public final TextView permissionHint;
    /**
     * One-element array whose first slot is read here as the already-requested flag.
     */
    public final boolean[] permissionRequested;

    public ReminderToggleListener(CommitmentsActivity activity, LinearLayout detailsContainer, TextView permissionHint, boolean[] permissionRequested) {
        this.activity = activity;
        this.detailsContainer = detailsContainer;
        this.permissionHint = permissionHint;
        this.permissionRequested = permissionRequested;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        long[] presets = CommitmentsActivity.REMINDER_OFFSETS;
        // 0 and 8 are View.VISIBLE and View.GONE.
        detailsContainer.setVisibility(isChecked ? 0 : 8);
        CommitmentsActivity context = activity;
        int hintVisibility = isChecked && !UiFactory.canScheduleExactAlarms(context) ? 0 : 8;
        permissionHint.setVisibility(hintVisibility);
        if (isChecked && Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0 && !permissionRequested[0]) {
            // 41 is the request code the activity receives in its permission result callback.
            context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 41);
        }
    }
}
