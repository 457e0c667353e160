/*
 * Holds a commitment deep link as a due time plus an identifier, stored as either a String or a
 * CalendarConverter.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

public final class CommitmentDeepLink {

    public final long dueTime;
    public final Object commitmentId;

    public CommitmentDeepLink(long dueTime, String id) {
        this.dueTime = dueTime;
        this.commitmentId = id;
    }

    public CommitmentDeepLink(long dueTime, CalendarConverter id) {
        this.dueTime = dueTime;
        this.commitmentId = id;
    }

    /**
     * Accepts an intent only when its extras and its data agree. It needs a non-empty
     * commitment_id, a positive commitment_due, scheme balance, authority commitment, and exactly
     * two path segments equal to the id and the due time in decimal. For id x and due 5, the
     * segments must be x then 5. Any mismatch or missing part gives null.
     */
    public static CommitmentDeepLink parse(Intent intent) {
        if (intent == null) return null;
        String id = intent.getStringExtra("commitment_id");
        long due = intent.getLongExtra("commitment_due", 0);
        if (id == null || id.isEmpty() || due <= 0) return null;
        Uri data = intent.getData();
        if (data == null || !"balance".equals(data.getScheme())
                || !"commitment".equals(data.getAuthority())) return null;
        List<String> path = data.getPathSegments();
        if (path.size() != 2 || !id.equals(path.get(0))
                || !Long.toString(due).equals(path.get(1))) return null;
        return new CommitmentDeepLink(due, id);
    }
}
