/*
 * Tests the encrypted staging stream that CSV export writes through. Text written through the
 * watcher and closed with an END frame copies back out byte for byte. If the cipher is swapped for
 * one derived from a new keystore master key, copyTo throws an IOException with the authentication
 * message.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsvStagingWriterTest {
    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    // Writes text through the staging stream and ends it with the END frame.
    static CsvStagingWriter staged(String text) throws IOException {
        // The watcher is flushed before the END frame is written, so all of the text is framed
        // ahead of it; output is flushed afterward so the END frame itself is written too.
        CsvStagingWriter writer = CsvStagingWriter.create(RuntimeEnvironment.getApplication());
        writer.watcher.write(text.getBytes(StandardCharsets.UTF_8));
        writer.watcher.flush();
        writer.writeFrame("END");
        writer.output.flush();
        writer.finished = true;
        return writer;
    }

    @Test
    public void stagedBytesCopyBackOut() throws IOException {
        // try-with-resources closes the writer even when an assertion fails.
        try (CsvStagingWriter writer = staged("date,amount\n1403/01/01,5000\n")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.copyTo(out);
            assertArrayEquals("date,amount\n1403/01/01,5000\n".getBytes(StandardCharsets.UTF_8), out.toByteArray());
        }
    }

    @Test
    public void framesUnderAnotherKeyFailAuthentication() throws IOException {
        try (CsvStagingWriter writer = staged("a,b\n")) {
            // A new keystore gives another master key, so the staging key differs.
            AndroidKeyStoreStandIn.install();
            // Same label as before but a fresh master key, so every staged frame is read with a
            // different key than it was written under.
            writer.cipher = FrameCipher.derive(FrameCipher.masterKey(), "history-export-staging");
            IOException e = assertThrows(IOException.class, () -> writer.copyTo(new ByteArrayOutputStream()));
            // copyTo reports the failed tag check as an IOException with this exact message.
            assertEquals("CSV staging authentication failed", e.getMessage());
        }
    }
}
