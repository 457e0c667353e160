/*
 * Click listener whose behavior is picked by mode: mode 0 steps a calendar by months, and any
 * other mode runs one Runnable from an array.
 */
package app.core;

import android.view.View;

public final class ClickDispatcher2 implements View.OnClickListener {
	public final int mode;
	public final Object target;
	public final int arg;

	public ClickDispatcher2(Object target, int arg, int mode) {
		this.mode = mode;
		this.target = target;
		this.arg = arg;
	}

	@Override
	public void onClick(View view) {
		switch (mode) {
			default: {
				((Runnable[]) target)[arg].run();
				break;
			}
			case 0: {
				DateRangeCalendar calendar = (DateRangeCalendar) target;
				// The month wraps once across year boundaries: month 12 with arg 1 becomes 13,
				// then 1 of the next year.
				calendar.shownMonth += arg;
				if (calendar.shownMonth < 1) {
					calendar.shownMonth = 12;
					calendar.shownYear--;
				} else if (calendar.shownMonth > 12) {
					calendar.shownMonth = 1;
					calendar.shownYear++;
				}
				calendar.refresh();
				break;
			}
		}
	}
}
