/*
 * Keeps a shared LinkedHashSet in step with checkboxes, which keeps insertion order and ignores a
 * duplicate add. The action id decides how item maps to a set element: 0 treats it as a tag, 1 as
 * a category, and any other id as a StringPair whose second value is stored. Categories and pairs
 * are removed by exact match.
 */
package app.core;

import android.widget.CompoundButton;

import java.util.LinkedHashSet;

public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final Object item;
    public final LinkedHashSet selection;

    public SelectionCheckListener(LinkedHashSet selection, Object item, int action) {
        this.action = action;
        this.selection = selection;
        this.item = item;
    }
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        int id = action;
        Object key = item;
        LinkedHashSet selected = selection;
        switch (id) {
            case 0:
                String tag = (String) key;
                if (checked) selected.add(tag);
                else selected.removeIf(new TagMatcher(tag, 4));
                return;
            case 1:
                String category = (String) key;
                if (checked) selected.add(category);
                else selected.remove(category);
                return;
            default:
                StringPair current = (StringPair) key;
                if (checked) selected.add(current.second);
                else selected.remove(current.second);
        }
    }
}
