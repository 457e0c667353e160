/*
 * A JsonSink that also takes the staged metadata entries of a restore's EventStore, one opened
 * entry ("key", "kind" and a "status" tombstone) at a time.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public interface RecordVisitor extends JsonSink {
    void visit(JSONObject entry) throws JSONException;
}
