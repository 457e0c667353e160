/*
 * CryptoTask tied to an EventStore, whose kind picks a variant. execute wraps the visitor in a
 * VisitorTask of kind 0 for kind 0, or kind 1 for any other kind, and enqueues it on the store
 * under 2. write forwards to the store with a flag that is false only for kind 1.
 */
package app.core;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class JsonOperation implements CryptoTask {
    public final int kind;
    public final EventStore source;

    public JsonOperation(EventStore source, int kind) {
        super();
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void execute(JsonSink visitor)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (kind) {
            // The visitor must be a RecordVisitor, or the cast throws ClassCastException. For
            // example, kind 0 gives task kind 0 and write flag true, kind 1 gives task kind 1 and
            // flag false, and kind 2 gives task kind 1 and flag true.
            case 0:  VisitorTask task0 = new VisitorTask((RecordVisitor) visitor, 0); source.enqueue(2, task0); break;
            default: VisitorTask task1 = new VisitorTask((RecordVisitor) visitor, 1); source.enqueue(2, task1); break;
        }
    }

    public void write(String path, String payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (kind) {
            case 1:  source.write(path, payload, false); break;
            default: source.write(path, payload, true); break;
        }
    }
}
