/*
 * Captures the commitment form's input on demand: each get call reads the text fields, the
 * checkbox and the one-element arrays at that moment and returns a new CommitmentForm built from
 * them.
 */
package app.core;

import android.widget.CheckBox;
import android.widget.EditText;

import com.solnorel.balance.CommitmentsActivity;

import java.util.function.Supplier;

/**
 * Reads the current values of the commitment form.
 */
public final class EntryFormSupplier implements Supplier<Object> {
    public final String name;
    public final EditText descriptionField;
    public final EditText amountField;
    /**
     * Only element 0 of each array is read, at get time, so a value changed after construction is
     * still picked up; an empty array would throw ArrayIndexOutOfBoundsException.
     */
    public final boolean[] flags;
    public final int[] counts;
    public final EditText[] labelFields;
    public final int[] indexes;
    public final EditText noteField;
    public final EditText[] noteFields;
    public final CheckBox enabledBox;
    public final EditText balanceField;
    public final int[] orders;

    /**
     * Only references are stored; nothing is read until get runs, and no argument is checked for
     * null.
     */
    public EntryFormSupplier(String name,
                      EditText descField,
                      EditText amountField,
                      boolean[] fromBank,
                      int[] paidCount,
                      EditText[] paidLabels,
                      int[] firstPaidIndex,
                      EditText noteField,
                      EditText[] noteFields,
                      CheckBox enabled,
                      EditText initialBalance,
                      int[] ignoredBeforeOrder) {
        this.name = name;
        this.descriptionField = descField;
        this.amountField = amountField;
        this.flags = fromBank;
        this.counts = paidCount;
        this.labelFields = paidLabels;
        this.indexes = firstPaidIndex;
        this.noteField = noteField;
        this.noteFields = noteFields;
        this.enabledBox = enabled;
        this.balanceField = initialBalance;
        this.orders = ignoredBeforeOrder;
    }

    @Override
    public Object get() {
        // Values are passed in the order of CommitmentForm's parameters; name is the only one
        // fixed at construction.
        String second = descriptionField.getText().toString();
        String third = amountField.getText().toString();
        boolean fourth = flags[0];
        int fifth = counts[0];
        // readTexts turns each EditText array into strings.
        String[] sixth = CommitmentsActivity.readTexts(labelFields);
        int seventh = indexes[0];
        String eighth = noteField.getText().toString();
        String[] ninth = CommitmentsActivity.readTexts(noteFields);
        boolean tenth = enabledBox.isChecked();
        String eleventh = balanceField.getText().toString();
        int twelfth = orders[0];
        return new CommitmentForm(name, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh, twelfth);
    }

}
