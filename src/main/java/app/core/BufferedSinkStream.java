/*
 * OutputStream that writes into a CsvStagingWriter's buffer and flushes that buffer whenever it
 * fills. flush pushes the buffer and then the underlying output. close flushes once and then sets
 * the sink's failed flag.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedSinkStream extends OutputStream {
    public final CsvStagingWriter sink;

    public BufferedSinkStream(CsvStagingWriter sink) {
        this.sink = sink;
    }

    @Override
    public void write(int value) throws IOException {
        sink.checkWritable();
        sink.buffer[sink.bufferedBytes++] = (byte) value;
        if (sink.bufferedBytes == sink.buffer.length) sink.flushBuffer();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The bound is checked as offset > buffer.length - length, so a large offset plus length
        // cannot overflow int.
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        sink.checkWritable();
        while (length > 0) {
            // Bytes are copied in chunks sized to the free buffer space. For example, with an
            // 8192-byte buffer already holding 8000 bytes, a 500-byte write copies 192 bytes,
            // flushes, then copies 308.
            int count = Math.min(length, sink.buffer.length - sink.bufferedBytes);
            System.arraycopy(buffer, offset, sink.buffer, sink.bufferedBytes, count);
            sink.bufferedBytes += count;
            offset += count;
            length -= count;
            if (sink.bufferedBytes == sink.buffer.length) sink.flushBuffer();
        }
    }

    @Override
    public void flush() throws IOException {
        sink.checkWritable();
        sink.flushBuffer();
        sink.output.flush();
    }

    @Override
    public void close() throws IOException {
        // failed also serves as the closed marker, so a second close does nothing.
        if (sink.failed) return;
        flush();
        sink.failed = true;
    }
}
