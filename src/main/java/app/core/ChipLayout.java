/*
 * Flows children in rows at their measured sizes, wrapping when the next child would overrun the
 * inner width, with 6dp between chips and 5dp between rows. onMeasure and onLayout apply the same
 * wrapping rule and must stay in step, or the measured height will not match where the children
 * are placed. In right-to-left mode each row is mirrored from the right padding.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;

import com.solnorel.balance.HistoryActivity;

public final class ChipLayout extends ViewGroup {
	public final HistoryActivity activity;
	public final int horizontalSpacing;
	public final int verticalSpacing;

	public ChipLayout(HistoryActivity activity) {
		super(activity);
		this.activity = activity;
		this.horizontalSpacing = activity.dp(6);
		this.verticalSpacing = activity.dp(5);
		// Lets children draw outside their bounds.
		setClipChildren(false);
	}

	@Override
	public final boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		// Any non-null params are accepted because only measured sizes are used.
		return params != null;
	}

	@Override
	public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return new ViewGroup.LayoutParams(params);
	}

	@Override
	public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int rowHeight = 0;
		boolean rightToLeft = activity.isRtl();
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int space = x > 0 ? horizontalSpacing : 0;
			// The first child in a row never wraps, even if it is wider than the row: with 100
			// available, x=60, spacing 6 and a 40-wide child, 106 > 100 starts a new row.
			if (x > 0 && x + space + width > availableWidth) {
				x = 0;
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			// Mirrors x by counting from the right padding edge instead of the left.
			int childLeft = rightToLeft ? getWidth() - getPaddingRight() - x - (x > 0 ? horizontalSpacing : 0) - width : getPaddingLeft() + x + (x > 0 ? horizontalSpacing : 0);
			child.layout(childLeft, y, childLeft + width, y + height);
			// A child at the start of a row gets no leading spacing.
			x += (x > 0 ? horizontalSpacing : 0) + width;
			rowHeight = Math.max(rowHeight, height);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int x = 0;
		// Vertical padding is counted up front; the last row's height is added when the size is
		// set.
		int y = getPaddingTop() + getPaddingBottom();
		int rowHeight = 0;
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			// Each child may be as wide as the inner width, with unbounded height.
			child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int space = x > 0 ? horizontalSpacing : 0;
			if (x > 0 && x + space + childWidth > availableWidth) {
				x = 0;
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			x += (x > 0 ? horizontalSpacing : 0) + childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// The width takes the full spec size; the height is the wrapped rows.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
	}
}
