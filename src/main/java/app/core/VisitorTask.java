/*
 * Hands the staged entries that an EventStore walks to a RecordVisitor. Kind 0 hands every entry,
 * tombstones included; kind 1 only the entries not marked deleted.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class VisitorTask {
    public final RecordVisitor visitor;
    public final int kind;

    public VisitorTask(RecordVisitor visitor, int kind) {
        this.visitor = visitor;
        this.kind = kind;
    }

    public void run(JSONObject entry) throws JSONException {
        if (kind == 0 || !entry.optBoolean("status", false)) visitor.visit(entry);
    }
}
