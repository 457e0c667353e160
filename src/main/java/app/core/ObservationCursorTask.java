/*
 * Collects the message observations that a restore reads back from a backup, in backup order, so
 * they can be replayed onto their messages once the section is read.
 */
package app.core;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ObservationCursorTask {
    public final ArrayList<JSONObject> observations = new ArrayList<>();

    public void add(JSONObject observation) {
        observations.add(observation);
    }
}
