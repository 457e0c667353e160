/*
 * Backup callback that decodes each restored string with UiFactory.decodeValue and adds the result
 * to its ObservationCursorTask.
 */
package app.core;

import org.json.JSONException;

public final class Forwarder implements BackupCallback {
    public final int kind;
    public final ObservationCursorTask target;

    public Forwarder(ObservationCursorTask task, int kind) {
        this.kind = kind;
        this.target = task;
    }

    @Override // app.core.BackupCallback
    public final void restore(String data) throws JSONException {
        // Both branches do the same thing, so kind does not change the outcome.
        switch (this.kind) {
            case 0:
                this.target.add(UiFactory.decodeValue(data));
                break;
            default:
                this.target.add(UiFactory.decodeValue(data));
                break;
        }
    }
}
