/*
 * Handles three kinds of click on the history screen, picked by mode: confirming a type filter
 * dialog, adding a suggested tag to a note's tag list, and confirming a book filter dialog. The
 * two constructors put mode-specific objects into the shared untyped fields items, list, value and
 * view, and onClick casts them back according to mode. Both dialog modes act only when the first
 * element of the boolean array is true. They then rewrite the activity's selection sets, recompute
 * its singleGroup, dismiss the dialog and refresh the list, header and filter chips, in that
 * order.
 */
package app.core;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class FilterClickListener3 implements android.view.View.OnClickListener {
    /**
     * 0 selects the type filter branch, 1 the tag branch, and any other value the book filter
     * branch; the second constructor always sets 1.
     */
    public final int mode;
    public final HistoryActivity activity;
    /**
     * These fields hold different types per mode: the selected titles set or the chip row in
     * items, the pair list, tag list or title-to-tags map in list, the boolean array or tag in
     * value, and the dialog or status label in view. A mode that does not match the stored objects
     * fails with ClassCastException in onClick.
     */
    public final Object items;
    public final Object list;
    public final Serializable value;
    public final KeyEvent.Callback view;

    public FilterClickListener3(
        int mode,
        AlertDialog dialog,
        HistoryActivity activity,
        Object bookValue,
        LinkedHashSet<String> titleValues,
        boolean[] checkedState
    ) {
        this.mode = mode;
        this.activity = activity;
        this.value = checkedState;
        this.items = titleValues;
        this.list = bookValue;
        this.view = dialog;
    }

    public FilterClickListener3(HistoryActivity activity, ArrayList<String> tags, String tag, LinearLayout chipList, TextView status) {
        this.mode = 1;
        this.activity = activity;
        this.list = tags;
        this.value = tag;
        this.items = chipList;
        this.view = status;
    }

    @Override
    public final void onClick(View clickedView) {
        switch (mode) {
            case 0: {
                boolean[] checkedState = (boolean[]) value;
                LinkedHashSet<String> selectedTitles = (LinkedHashSet<String>) items;
                ArrayList<StringPair> titlePairs = (ArrayList<StringPair>) list;
                AlertDialog dialog = (AlertDialog) view;

                // Changes go straight into the activity's own set, so the refresh calls below see
                // the new selection.
                Set<String> selectedTypes = activity.selectedItems;
                // When the flag is false nothing changes and the dialog stays open.
                if (checkedState[0]) {
                    selectedTypes.clear();
                    selectedTypes.addAll(selectedTitles);

                    // singleGroup is cleared first, so it ends up set only when exactly one title
                    // is selected and a pair matches it. Example: selected {"T"} with pairs
                    // (g1,"S") and (g2,"T") gives g2, and the first matching pair wins.
                    activity.singleGroup = null;
                    if (selectedTitles.size() == 1) {
                        String selectedTitle = selectedTitles.iterator().next();
                        for (StringPair titlePair : titlePairs) {
                            if (titlePair.second.equals(selectedTitle)) {
                                activity.singleGroup = titlePair.first;
                                break;
                            }
                        }
                    }

                    dialog.dismiss();
                    activity.render();
                    activity.updateFilterSummary();
                }
                return;
            }
            case 1: {
                ArrayList<String> tags = (ArrayList<String>) list;
                String tag = (String) value;
                LinearLayout chipList = (LinearLayout) items;
                TextView status = (TextView) view;
                // The check keeps the list free of duplicates; either way the chips are redrawn
                // with the status label.
                if (!HistoryActivity.hasTag(tags, tag)) {
                    tags.add(tag);
                }
                this.activity.renderList(chipList, tags, status);
                return;
            }
            default: {
                boolean[] checkedState = (boolean[]) value;
                LinkedHashSet<String> selectedBookTitles = (LinkedHashSet<String>) items;
                LinkedHashMap<String, Set<String>> tagsByBook = (LinkedHashMap<String, Set<String>>) list;
                AlertDialog dialog = (AlertDialog) view;

                Set<String> selectedBookTags = activity.selectedItems;
                Set<String> selectedBooks = activity.selectedGroups;
                if (checkedState[0]) {
                    selectedBooks.clear();
                    selectedBooks.addAll(selectedBookTitles);
                    // With no books selected, the tag selection is left untouched. Otherwise tags
                    // not used by any chosen book are dropped: books {A,B} with A mapped to {x,y}
                    // and B to {z} allow {x,y,z}, so a tag set {x,w} shrinks to {x}. Books missing
                    // from the map add nothing.
                    if (!selectedBooks.isEmpty()) {
                        Set<String> allowedTags = new LinkedHashSet<>();
                        for (String title : selectedBooks) {
                            Set<String> tags = tagsByBook.get(title);
                            if (tags != null) {
                                allowedTags.addAll(tags);
                            }
                        }
                        selectedBookTags.retainAll(allowedTags);
                    }

                    activity.singleGroup = null;
                    // singleGroup is set only when exactly one tag remains, to the first chosen
                    // book, in selection order, whose tags contain that tag.
                    if (selectedBookTags != null && selectedBookTags.size() == 1) {
                        String selectedTag = selectedBookTags.iterator().next();
                        for (String title : selectedBooks) {
                            Set<String> tags = tagsByBook.get(title);
                            if (tags != null && tags.contains(selectedTag)) {
                                activity.singleGroup = title;
                                break;
                            }
                        }
                        // With no books chosen, the search falls back to every book in the map, in
                        // insertion order.
                        if (selectedBooks.isEmpty()) {
                            for (Map.Entry<String, Set<String>> entry : tagsByBook.entrySet()) {
                                if (entry.getValue() != null && entry.getValue().contains(selectedTag)) {
                                    activity.singleGroup = entry.getKey();
                                    break;
                                }
                            }
                        }
                    }

                    dialog.dismiss();
                    activity.render();
                    activity.updateFilterSummary();
                }
                return;
            }
        }
    }
}
