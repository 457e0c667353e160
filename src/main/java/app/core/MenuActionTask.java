/*
 * Runs one dashboard menu action chosen by an integer code. 0 opens scan diagnostics and 1 opens
 * About. 2 refreshes the balance, or asks for SMS read permission first. Any other code updates
 * the dashboard content.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.ScanDiagnosticsActivity;

public final class MenuActionTask implements Runnable {
    public final int action;
    public final RenderState host;

    public MenuActionTask(RenderState host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                Context context = this.host.activity;
                context.startActivity(new Intent(context, ScanDiagnosticsActivity.class));
                break;
            case 1:
                Context aboutContext = this.host.activity;
                aboutContext.startActivity(new Intent(aboutContext, AboutActivity.class));
                break;
            case 2:
                MainActivity activity = this.host.activity;
                // checkSelfPermission returns 0 only when the permission is granted, so any other
                // value sends a permission request instead of a refresh.
                boolean notPermitted = activity.checkSelfPermission("android.permission.READ_SMS") != 0;

                if (notPermitted) {
                    activity.requestSmsPermission();
                } else {
                    activity.balanceView.refresh(false, false, false);
                }
                break;
            default:
                this.host.updateContent();
                break;
        }
    }
}
