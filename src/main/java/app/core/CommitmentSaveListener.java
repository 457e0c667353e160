/*
 * Handles the save click of a commitment dialog. It parses the amount, then checks the start date,
 * the end date or occurrence count, the title and the value before asking the activity to save. It
 * dismisses the dialog only when saving succeeds. Picker selections and flags arrive as
 * one-element arrays, so reading index 0 at click time sees whatever the dialog last stored there.
 * A bad amount goes to showError, bad dates and counts produce toasts, and an empty title or
 * unparsable value returns with no message from this class.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.R;

import java.math.BigInteger;
import java.time.ZoneId;

public final class CommitmentSaveListener implements View.OnClickListener {
    public final CommitmentsActivity activity;
    public final EditText amountInput;
    public final int[] unitSelection;
    public final int[] repeatSelection;
    public final int[] modeSelection;
    public final EditText[] startDateInputs;
    public final CalendarType dateFormatter;
    public final ZoneId zone;
    public final EditText countInput;
    public final EditText titleInput;
    public final EditText valueInput;
    public final boolean[] flags;
    public final CalendarConverter period;
    public final CheckBox checkBox;
    public final AlertDialog dialog;
    public final EditText[] endDateInputs;

    public CommitmentSaveListener(CalendarType calendarType, CalendarConverter calendarConverter, AlertDialog alertDialog, CheckBox checkBox, EditText amountInput, EditText countInput, EditText titleInput, EditText valueInput, CommitmentsActivity commitmentsActivity, ZoneId zoneId, int[] unitSelection, int[] repeatSelection, int[] modeSelection, EditText[] startDateInputs, EditText[] endDateInputs, boolean[] flags) {
        activity = commitmentsActivity;
        this.amountInput = amountInput;
        this.unitSelection = unitSelection;
        this.repeatSelection = repeatSelection;
        this.modeSelection = modeSelection;
        this.startDateInputs = startDateInputs;
        dateFormatter = calendarType;
        zone = zoneId;
        this.countInput = countInput;
        this.titleInput = titleInput;
        this.valueInput = valueInput;
        this.flags = flags;
        period = calendarConverter;
        this.checkBox = checkBox;
        dialog = alertDialog;
        this.endDateInputs = endDateInputs;
    }

    @Override
    public final void onClick(View view) {
        long[] unitFactors = CommitmentsActivity.UNIT_FACTORS;
        String amountText = amountInput.getText().toString();
        int unit = unitSelection[0];
        // -1 is the one failure signal. It survives any parse failure, overflow, exception or
        // unsupported unit and is checked right after the try.
        long amount = -1L;
        try {
            // Both the comma and U+066C grouping separators are stripped before normalization, so
            // "1,250" becomes "1250".
            String cleaned = amountText.replace(",", "")
                .replace("\u066C", "")
                .trim();
            boolean cashLockActive = CashLock.active;
            String digits = UiFactory.normalizeDigits(cleaned);
            // Only a plain run of digits is accepted, so signs, decimals and empty text all leave
            // amount at -1.
            if (digits.matches("[0-9]+")) {
                BigInteger value = new BigInteger(digits);
                // The custom unit keeps the number as typed. Units 0 to 3 multiply it by
                // UNIT_FACTORS[unit]: if that factor were 1000, an input of 5 would give 5000. A
                // result above Long.MAX_VALUE is rejected instead of wrapping, and any other unit
                // leaves -1.
                if (unit == CommitmentsActivity.CUSTOM_UNIT) {
                    if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                        amount = value.longValue();
                    }
                } else if (unit >= 0) {
                    long[] factors = CommitmentsActivity.UNIT_FACTORS;
                    if (unit < 4) {
                        BigInteger scaled = value.multiply(BigInteger.valueOf(factors[unit]));
                        if (scaled.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                            amount = scaled.longValue();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Every amount failure shares this path, and showError is given null.
        if (amount < 0L) {
            activity.showError(null);
            return;
        }

        // A repeat of 0 forces mode 2, so one-off commitments always take the later branch with no
        // end date.
        int repeat = repeatSelection[0];
        // Mode 0 derives the end from an occurrence count; other modes read an optional end date
        int mode = repeat != 0 ? modeSelection[0] : 2;
        if (mode == 0) {
            // This branch parses the start in the zone field, while the later branch uses the
            // converter source's zone.
            Long start = CommitmentsActivity.parseDate(startDateInputs, dateFormatter, zone);

            if (start == null) {
                Toast.makeText(activity, activity.getString(R.string.commitments_bad_date), 0).show();
                return;
            }

            Long count = CommitmentsActivity.parseCount(countInput.getText().toString());
            // A null count and a null result from buildRecord both lead to the bad-count toast.
            Long end = count != null ? CalendarConverter.buildRecord(start, count, repeatSelection[0], dateFormatter, zone) : null;
            if (end == null) {
                Toast.makeText(activity, activity.getString(R.string.commitments_bad_count), 0).show();
                return;
            }

            String title = titleInput.getText().toString().trim();
            Long value = activity.parseAmount(valueInput.getText().toString(), flags[0]);
            // The amount test cannot fail here because of the earlier return. An empty title or
            // null value returns silently.
            if (title.isEmpty() || value == null || amount < 0L) {
                return;
            }

            // The dialog stays open for correction when saveCommitment reports failure.
            if (activity.saveCommitment(period, title, value, repeatSelection[0], start, end, checkBox.isChecked(), amount, dateFormatter, zone)) {
                dialog.dismiss();
            }
            return;
        }
        // Mode 1 requires an end date. Any other non-zero mode saves with a null end.
        boolean hasEnd = mode == 1;
        boolean flag = flags[0];

        EditText[] endInputs = hasEnd ? endDateInputs : null;

        boolean checked = checkBox.isChecked();
        String title = titleInput.getText().toString().trim();
        Long value = activity.parseAmount(valueInput.getText().toString(), flag);
        boolean saved;
        if (!title.isEmpty() && value != null && amount >= 0L) {
            // Dates are read in the zone of the converter's source when there is one, otherwise in
            // the device default zone.
            ZoneId entryZone = period != null && period.schedule != null ? period.schedule.zone : ZoneId.systemDefault();
            Long start = CommitmentsActivity.parseDate(startDateInputs, dateFormatter, entryZone);
            if (start != null) {
                if (endInputs != null) {
                    Long end = CommitmentsActivity.parseDate(endInputs, dateFormatter, entryZone);
                    if (end == null) {
                        Toast.makeText(activity, activity.getString(R.string.commitments_bad_date), 0).show();
                        saved = false;
                    } else if (end < CalendarConverter.startMillis(start)) {
                        Toast.makeText(activity, activity.getString(R.string.commitments_end_before_start), 0).show();
                        saved = false;
                    } else {
                        saved = activity.saveCommitment(period, title, value, repeat, start, end, checked, amount, dateFormatter, entryZone);
                    }
                } else {
                    Long end = null;
                    saved = activity.saveCommitment(period, title, value, repeat, start, end, checked, amount, dateFormatter, entryZone);
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.commitments_bad_date), 0).show();
                saved = false;
            }
        } else {
            saved = false;
        }
        // Every failure path leaves saved false, so only a successful save closes the dialog.
        if (saved) {
            dialog.dismiss();
        }
    }
}
