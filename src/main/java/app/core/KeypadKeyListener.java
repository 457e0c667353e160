/*
 * Handles one pad key by editing the pad's shared input buffer, which is capped at six characters.
 */
package app.core;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class KeypadKeyListener implements View.OnClickListener {
	public final CollapsiblePanel pad;
	public final char key;

	public KeypadKeyListener(CollapsiblePanel pad, char key) {
		this.pad = pad;
		this.key = key;
	}

	@Override
	public void onClick(View view) {
		StringBuilder buffer = pad.input;

		// A locked pad ignores taps and gives no haptic feedback.
		if (pad.locked) {
			return;
		}

		pad.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		// Erase removes the last character and does nothing on an empty buffer.
		if (key == '\u232b') {
			if (buffer.length() > 0) {
				buffer.deleteCharAt(buffer.length() - 1);
			}
		} else if (key == '\u2713') {
			pad.submit();
			// Submitting returns early, skipping the dots and keys refresh.
			return;
		} else if (buffer.length() < 6) {
			buffer.append(key);
		}
		pad.updateDots();
		pad.updateKeys();
	}
}
