/*
 * Routes keyboard editor actions to one of four targets chosen by action: run a Runnable, commit
 * typed tags in a HistoryEntryDialog, run a search in HistoryActivity, or submit a
 * CollapsiblePanel. Returning true consumes the action. Every other action ID returns false, so
 * default handling still runs.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public EditorActionHandler(Object context, int action) {
        this.action = action;
        this.context = context;
    }


    public final int action;
    public final Object context;

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (action) {
            case 1:
                Runnable r = (Runnable) context;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    r.run();
                    return true;
                }
                return false;
            case 0:
                HistoryEntryDialog hedHistoryEntryDialog = (HistoryEntryDialog) context;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // collectTags builds the new list before tags is cleared, so the parsed result
                    // replaces the old list wholesale; the input is then emptied and renderTags
                    // redraws the list.
                    ArrayList parsed = hedHistoryEntryDialog.collectTags();
                    hedHistoryEntryDialog.tags.clear();
                    hedHistoryEntryDialog.tags.addAll(parsed);
                    hedHistoryEntryDialog.tagInput.setText("");
                    hedHistoryEntryDialog.renderTags();
                    return true;
                }
                return false;
            case 2:
                HistoryActivity a = (HistoryActivity) context;
                // Only the search key triggers this. The keyboard is then hidden using the edited
                // view's window token, and a missing input service just skips hiding.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    a.applySearch();
                    InputMethodManager imm = (InputMethodManager)
                            a.
                                    getSystemService(
                                            Context
                                                    .INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(
                                v.getWindowToken(), 0);
                    }
                    return true;
                }
                break;
            // Any action value other than 0, 1 or 2 treats context as a CollapsiblePanel.
            default:
                CollapsiblePanel collapsiblePanel = (CollapsiblePanel) context;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    collapsiblePanel.submit();
                    return true;
                }
        }
        return false;
    }

}
