/*
 * Removes a history entry after confirmation. The default mode builds and shows a confirmation
 * dialog with a hidden status line, and mode 0 calls removeEntry directly.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;
import com.solnorel.balance.R;

public final class HistoryRemoveListener implements DialogInterface.OnClickListener
{
 public final int mode;
 public final HistoryActivity activity;public final LedgerEntry item;
 public HistoryRemoveListener(HistoryActivity historyActivity,LedgerEntry item,int i)
 {mode=i;
 activity=historyActivity;this.item=item;}
 @Override public final void onClick(DialogInterface d, int w){switch(mode)
 {
  case 0:{Handler handler = HistoryActivity.MAIN_HANDLER;this.activity.removeEntry(this.item);return;}

  default:{Handler handler = HistoryActivity.MAIN_HANDLER;HistoryActivity history = this.activity;
  LinearLayout layout=HistoryViews.createLayout(history,LinearLayout.VERTICAL);
  layout.setPadding(history.dp(24),history.dp(8),history.dp(24),0);
  layout.addView(history.createLabel(history.getString(R.string.cash_history_remove_message),14,history.textColor,null));
  // The status line starts empty and hidden, and its assertive live region makes accessibility
  // services announce any text set on it later.
  TextView status=history.createLabel("",13,history.mutedTextColor,null);
  status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
  // The positive button gets no listener of its own; the DialogShowListener5 set before showing
  // receives the dialog, the status view and the entry.
  status.setVisibility(View.GONE);layout.addView(status,
          history.marginParams(0,4,0,4));AlertDialog ad=
   new AlertDialog.Builder(history).setTitle(R.string.cash_history_remove_title)
           .setView(layout).setPositiveButton(R.string.cash_history_remove, null)
           .setNegativeButton(R.string.lock_cancel, null).create();ad.setOnShowListener(new DialogShowListener5(history,ad,status,item,1));
    history.showDialog(ad);}

 }
 }
}
