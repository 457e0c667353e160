/*
 * Installs the positive and neutral button handlers of an AlertDialog once it is shown, since
 * getButton only returns the buttons after show. Setting listeners on the buttons themselves
 * replaces the builder's click handling, so a press does not dismiss the dialog by itself. Kind 0
 * treats items as an ArrayList and uses PositiveButtonListener mode 0 with NeutralButtonListener
 * mode 0. Any other kind treats items as a LinkedHashMap and uses modes 2 and 1. Both handlers
 * share the same checked array and selected set, so each sees the other's changes.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class SelectionDialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final HistoryActivity activity;
    public final AlertDialog dialog;
    public final boolean[] checked;
    public final LinkedHashSet selected;
    public final Object items;
    public SelectionDialogShowListener(int kind, AlertDialog dialog, HistoryActivity activity,
            Object items, LinkedHashSet selected, boolean[] checked) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.checked = checked;
        this.selected = selected;
        this.items = items;
    }
    @Override
    public final void onShow(DialogInterface ignored) {
        switch (kind) {
            case 0:
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new PositiveButtonListener(0, dialog, activity, (ArrayList) items, selected, checked));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                        new NeutralButtonListener(activity, checked, dialog, 0));
                break;
            default:
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new PositiveButtonListener(2, dialog, activity, (LinkedHashMap) items, selected, checked));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                        new NeutralButtonListener(activity, checked, dialog, 1));
                break;
        }
    }
}
