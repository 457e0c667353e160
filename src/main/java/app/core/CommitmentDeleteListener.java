/*
 * Deletes a named commitment in two steps. A listener in any non-zero mode shows a confirmation
 * dialog whose positive button carries a new listener in mode 0, and that mode-0 listener does the
 * deletion. It checks the name, runs a DeleteCommitmentTask through Checks.runInContext, requests a
 * reminder repair and reloads the activity. A false result or any exception is passed to
 * showDeleteFailure.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.R;

public final class CommitmentDeleteListener implements DialogInterface.OnClickListener
{
 public final int mode;
 public final CommitmentsActivity activity;public final String name;
 public CommitmentDeleteListener(CommitmentsActivity commitmentsActivity, String name, int mode)
 {this.mode = mode;
 this.activity = commitmentsActivity;this.name = name;}
 @Override public final void onClick(DialogInterface d, int w){switch(mode)
 {
  // Mode 0 deletes the commitment; any other mode asks for confirmation first.
  case 0:{CommitmentsActivity commitmentsActivity=activity;
   String commitmentName=name;
   long []intervals=CommitmentsActivity.REMINDER_OFFSETS;
   try
   {
    Checks.requireName(commitmentName);
    // The result is cast and unboxed as a Boolean, so a null or non-Boolean result throws here and
    // reaches showDeleteFailure through the catch block below.
    Boolean deleted=(Boolean)Checks.runInContext(commitmentsActivity,new DeleteCommitmentTask(commitmentName,0));
    if(!deleted){commitmentsActivity.showDeleteFailure(null);return;}
    // Repair and reload happen only after the task reports success, and the reload always comes
    // last.
    CommitmentReminderJobs.requestSchedule(commitmentsActivity,null,false,null);
    commitmentsActivity.reload();
    return;
   }
   catch(Exception exception){commitmentsActivity.showDeleteFailure(exception);return;}
  }

  default:{CommitmentsActivity commitmentsActivity=activity;
   String nameCopy=name;long[]intervals=CommitmentsActivity.REMINDER_OFFSETS;
   commitmentsActivity.visibleDialog=
       new AlertDialog.Builder(commitmentsActivity).setTitle(commitmentsActivity.getString(R.string.commitments_delete_title)).
           setMessage(commitmentsActivity.getString(R.string.commitments_delete_message)).setPositiveButton(commitmentsActivity.getString(R.string.commitments_delete),
           new CommitmentDeleteListener(commitmentsActivity, nameCopy, 0)).setNegativeButton(commitmentsActivity.getString(R.string.lock_cancel),
               null).show();
   commitmentsActivity.visibleDialog.setOnDismissListener(new DismissHandler(commitmentsActivity,0));}
 }
 }
}
