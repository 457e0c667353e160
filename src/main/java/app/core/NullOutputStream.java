/*
 * An OutputStream that drops every byte written, through both the single-byte and the array write.
 */
package app.core;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int value) {
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) {
    }
}
