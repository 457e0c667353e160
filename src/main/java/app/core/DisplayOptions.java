/*
 * Plain mutable container of layout settings with no behavior; all fields start at zero or false.
 */
package app.core;

public final class DisplayOptions {
    public int padding;
    public int spacing;
    public int rowCount;
    public int columnCount;
    public boolean compact;
    public boolean showHeader;
    public boolean showFooter;
}
