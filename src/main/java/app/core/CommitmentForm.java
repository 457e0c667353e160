/*
 * What the commitment editor held when it was read (EntryFormSupplier): the commitment id, the
 * title and amount texts, the pay flag, the repeat, the start date fields, the end mode, the count
 * text, the end date fields, the reminder switch, the lead time text and its unit. showEditor fills
 * a new editor from it, so an edit survives the editor being rebuilt.
 */
package app.core;

public final class CommitmentForm {
    public final String id;
    public final String title;
    public final String amount;
    public final boolean negative;
    public final int repeat;
    public final String[] start;
    public final int mode;
    public final String count;
    public final String[] end;
    public final boolean reminder;
    public final String lead;
    public final int unit;

    public CommitmentForm(String id, String title, String amount, boolean negative, int repeat, String[] start, int mode, String count, String[] end, boolean reminder, String lead, int unit) {
        this.id = id;
        this.title = title;
        this.amount = amount;
        this.negative = negative;
        this.repeat = repeat;
        this.start = start;
        this.mode = mode;
        this.count = count;
        this.end = end;
        this.reminder = reminder;
        this.lead = lead;
        this.unit = unit;
    }
}
