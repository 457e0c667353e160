/*
 * Immutable record of four texts and a tag list. The constructor copies the tags into an
 * unmodifiable list, so later changes to the caller's list never show here, and a null list
 * becomes an empty one.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecordInfo {
    public final String title;
    public final String subtitle;
    public final String detail;
    public final String note;
    public final List tags;

    public RecordInfo(String title, String subtitle, String detail, String note, List tags) {
        super();
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.note = note;
        this.tags = tags == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(tags));
    }
}
