/*
 * Applies system-bar window insets as padding for several screens through one listener class, with
 * an integer kind choosing the screen. Each branch casts target to the type it expects and reads
 * its dp helper. On API 30+ it reads typed insets, and on older releases it uses the system-window
 * getters. Most branches pad the view by inset plus fixed dp margins. Some also record insets on
 * the target, or pad the target itself. Every branch returns the insets unchanged.
 */
package app.core;

import android.graphics.Insets;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;

import com.solnorel.balance.AboutActivity;
import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.MainActivity;
import com.solnorel.balance.OnboardingActivity;
import com.solnorel.balance.ScanDiagnosticsActivity;
import com.solnorel.balance.SenderShareActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /**
     * Activity implements KeyEvent.Callback, so activities fit here. A target whose type does not
     * match kind fails with ClassCastException in onApplyWindowInsets.
     */
    public final KeyEvent.Callback target;
    /**
     * Values 0 to 7 pick a branch. Any other value, including negatives, falls to the default
     * branch.
     */
    public final int kind;
    public InsetsPaddingListener(KeyEvent.Callback target, int kind) { this.kind=kind; this.target=target; }
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Includes display cutouts and left/right insets, so content clears side notches. For
        // example, safeLeft 0 and safeTop 80 give padding (a.dp(20), 80+a.dp(14), …).
        switch(kind){case 0:{AboutActivity a=(AboutActivity)target;int safeTop,safeBottom,safeLeft,safeRight;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());safeTop=i.top;safeBottom=i.bottom;safeLeft=i.left;safeRight=i.right;}else{safeTop=insets.getSystemWindowInsetTop();safeBottom=insets.getSystemWindowInsetBottom();safeLeft=insets.getSystemWindowInsetLeft();safeRight=insets.getSystemWindowInsetRight();}view.setPadding(safeLeft+a.dpToPx(20),safeTop+a.dpToPx(14),safeRight+a.dpToPx(20),safeBottom+a.dpToPx(14));return insets;}
        // Like case 0, but with a larger bottom margin of 24dp.
        case 1:{CommitmentsActivity a=(CommitmentsActivity)target;int safeTop,safeBottom,safeLeft,safeRight;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());safeTop=i.top;safeBottom=i.bottom;safeLeft=i.left;safeRight=i.right;}else{safeTop=insets.getSystemWindowInsetTop();safeBottom=insets.getSystemWindowInsetBottom();safeLeft=insets.getSystemWindowInsetLeft();safeRight=insets.getSystemWindowInsetRight();}view.setPadding(safeLeft+a.dp(16),safeTop+a.dp(12),safeRight+a.dp(16),safeBottom+a.dp(24));return insets;}
        // Side padding ignores insets. The raw top inset is stored on the activity in topInset
        // without the 14dp margin.
        case 2:{HistoryActivity a=(HistoryActivity)target;int top,bottom;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars());top=i.top;bottom=i.bottom;}else{top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();}view.setPadding(a.dp(20),top+a.dp(14),a.dp(20),bottom+a.dp(14));a.topInset=top;return insets;}
        // No horizontal padding. Only the top and bottom system-bar insets plus margins are
        // applied.
        case 3:{CollapsiblePanel a=(CollapsiblePanel)target;int top,bottom;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars());top=i.top;bottom=i.bottom;}else{top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();}view.setPadding(0,top+a.dp(20),0,bottom+a.dp(30));return insets;}
        // Uses the older getters on every release and sets no padding. The insets go to
        // balanceView, and invalidate makes it redraw with them.
        case 4:{MainActivity a=(MainActivity)target;a.balanceView.insetTop=insets.getSystemWindowInsetTop();a.balanceView.insetBottom=insets.getSystemWindowInsetBottom();a.balanceView.invalidate();return insets;}
        // Pads the target itself rather than the view the listener is attached to, with no extra
        // margin.
        case 5:{RenderState a=(RenderState)target;int top,bottom;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars());top=i.top;bottom=i.bottom;}else{top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();}a.setPadding(0,top,0,bottom);return insets;}
        // Screens narrower than 360dp use 16dp side margins, otherwise 24dp. A 320dp width gives
        // safeLeft+a.dp(16).
        case 6:{OnboardingActivity a=(OnboardingActivity)target;int safeTop,safeBottom,safeLeft,safeRight;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());safeTop=i.top;safeBottom=i.bottom;safeLeft=i.left;safeRight=i.right;}else{safeTop=insets.getSystemWindowInsetTop();safeBottom=insets.getSystemWindowInsetBottom();safeLeft=insets.getSystemWindowInsetLeft();safeRight=insets.getSystemWindowInsetRight();}boolean compact=a.getResources().getConfiguration().screenWidthDp<360;int horizontal=compact?16:24;view.setPadding(safeLeft+a.dpToPx(horizontal),safeTop+a.dpToPx(8),safeRight+a.dpToPx(horizontal),safeBottom+a.dpToPx(16));return insets;}
        // Uses the same padding as the default branch: fixed 20dp sides, and the bar insets plus
        // 8dp top and bottom.
        case 7:{ScanDiagnosticsActivity a=(ScanDiagnosticsActivity)target;int top,bottom;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars());top=i.top;bottom=i.bottom;}else{top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();}view.setPadding(a.dp(20),top+a.dp(8),a.dp(20),bottom+a.dp(8));return insets;}
        // Catches every kind not listed above, so a wrong kind reaches this cast to
        // SenderShareActivity.
        default:{SenderShareActivity a=(SenderShareActivity)target;int top,bottom;if(Build.VERSION.SDK_INT>=30){Insets i=insets.getInsets(WindowInsets.Type.systemBars());top=i.top;bottom=i.bottom;}else{top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();}view.setPadding(a.dpToPx(20),top+a.dpToPx(8),a.dpToPx(20),bottom+a.dpToPx(8));return insets;}
        }
    }
}
