/*
 * Static helpers for building history rows: a LinearLayout with a given orientation, string
 * joining, adding a child with a size, and writing two map entries at once.
 */
package app.core;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.HistoryActivity;

import java.util.HashMap;

public abstract class HistoryViews {
	public static LinearLayout createLayout(HistoryActivity activity, int orientation) {
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(orientation);
			return row;
		}

		public static String concat(String a, String b) {
			return new StringBuilder(a).append(b).toString();
		}

		public static void addSized(int margin, int index, LinearLayout row, TextView view) {
			// margin and index become the width and height of the layout params.
			row.addView(view, new LinearLayout.LayoutParams(margin, index));
		}

		public static void putPair(int income, HashMap data, String incomeKey, int expense, String expenseKey) {
			// The ints are boxed to Integer, and if both keys are equal the expense value
			// overwrites the income value.
			data.put(incomeKey, income);
			data.put(expenseKey, expense);
		}
}
