/*
 * The list adapter of the theme colour spinner and the data menu. Each row shows its title with
 * its summary (a string or a string resource) on a second line unless the two are equal; a key
 * that names a theme colour puts a swatch of that colour before the title.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnorel.balance.R;

import java.util.Arrays;

public final class ChoiceListAdapter extends ArrayAdapter<String> {
    public final Activity activity;
    public final String[] keys;
    public final String[] summaries;

    public ChoiceListAdapter(Context context, Activity activity, String[] titles, String[] keys, String[] summaries) {
        super(context, android.R.layout.simple_list_item_1, titles);
        this.activity = activity;
        this.keys = keys;
        this.summaries = summaries;
    }

    public ChoiceListAdapter(Context context, Activity activity, String[] titles, String[] keys, int[] summaryIds) {
        this(context, activity, titles, keys, new String[titles.length]);
        for (int i = 0; i < titles.length; i++) summaries[i] = activity.getString(summaryIds[i]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    // A summary equal to its title (the colour list) is not repeated.
    public final View bind(int position, View view) {
        TextView text = (TextView) view;
        String title = getItem(position);
        String summary = summaries[position];
        text.setText(!summary.equals(title) ? title + "\n" + summary : title);
        int index = Arrays.asList(UiFactory.THEME_COLORS).indexOf(keys[position]);
        // Ocean, at index 0, is the accent of the colour resources.
        GradientDrawable swatch = index < 0 ? null
                : swatch(index == 0 ? activity.getColor(R.color.accent) : UiFactory.THEME_COLOR_VALUES[index]);
        text.setCompoundDrawablesRelative(swatch, null, null, null);
        text.setCompoundDrawablePadding(UiFactory.dp(activity, 12));
        return text;
    }

    public final GradientDrawable swatch(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        int size = UiFactory.dp(activity, 16);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
