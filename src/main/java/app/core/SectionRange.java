/*
 * Plain value object; the constructor's total argument becomes begin, and nothing checks that
 * begin is not after end.
 */
package app.core;

public final class SectionRange {
    public final int type;
    public final long begin;
    public final String tagNames;
    public final String timestamp;
    public final long end;

    public SectionRange(int type, long total, long end, String tagNames, String timestamp) {
        this.type = type;
        this.tagNames = tagNames;
        this.timestamp = timestamp;
        this.begin = total;
        this.end = end;
    }
}
