/*
 * Callback that receives each TaggedEntry in turn and may fail with IOException.
 */
package app.core;

import java.io.IOException;

public interface Sink {
    void write(TaggedEntry entry) throws IOException;
}
