/*
 * Stages CSV export bytes in an encrypted temporary file in the cache directory and later streams
 * them back out. Bytes collect in a 16 KiB buffer, and flushBuffer Base64-encodes them into a
 * DATA: record. writeFrame encrypts each record under a label carrying its frame number and writes
 * it as a length-prefixed UTF-8 frame. copyTo reads the frames in the same order and stops at an
 * END record, rejecting bad lengths, bad records, truncation or trailing bytes. close wipes the
 * buffer, closes the cipher and deletes the file. liveStagingPaths keeps cleanupAbandoned from
 * deleting files that open writers still use.
 */
package app.core;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

public final class CsvStagingWriter implements AutoCloseable {
    /**
     * Paths of staging files owned by writers not yet closed, guarded by STAGING_LOCK.
     */
    public static final HashSet<String> liveStagingPaths = new HashSet<>();

    public static final Object STAGING_LOCK = new Object();

    /**
     * Plaintext waiting for flushBuffer; only the first bufferedBytes bytes are in use.
     */
    public final byte[] buffer = new byte[16384];

    public final BufferedSinkStream watcher = new BufferedSinkStream(this);

    public FrameCipher cipher;

    public File stagingFile;

    public DataOutputStream output;

    /**
     * These flags gate use: checkWritable needs all three false, while copyTo needs finished set
     * and closed clear.
     */
    public boolean failed;

    public boolean finished;

    public boolean closed;

    /**
     * Number of the next frame to write; copyTo counts again from 0, so frames decrypt only in
     * their written order.
     */
    public long sequence;

    public int bufferedBytes;

    public CsvStagingWriter() { }

    /**
     * Derives the staging key, removes leftovers, then creates and registers the temporary file
     * before opening it. On any failure, the half-built writer is closed, which releases the key
     * and deletes the file, and the original error is rethrown.
     */
    public static CsvStagingWriter create(Context context) throws IOException {
        CsvStagingWriter writer = new CsvStagingWriter();

        try {
            writer.cipher = FrameCipher.derive(
                FrameCipher.masterKey(),
                "history-export-staging"
            );
            // Runs before this writer's file exists, so only files not registered by some open
            // writer are removed.
            cleanupAbandoned(context);

            synchronized (STAGING_LOCK) {
                writer.stagingFile = File.createTempFile(
                    "history-export-",
                    ".enc",
                    context.getCacheDir()
                );
                liveStagingPaths.add(writer.stagingFile.getPath());
            }

            writer.output = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(writer.stagingFile))
            );

            return writer;
        } catch (Exception | Error cause) {
            try {
                writer.close();
            } catch (Exception closeFailure) {
                cause.addSuppressed(closeFailure);
            }

            throw cause;
        }
    }

    /**
     * Deletes history-export-*.csv and *.enc files in the cache directory that no open writer
     * registered. A missing or unlistable directory, or a file that cannot be deleted, fails with
     * IOException.
     */
    public static void cleanupAbandoned(Context context) throws IOException {
        synchronized (STAGING_LOCK) {
            File cacheDirectory = context.getCacheDir();
            File[] files = cacheDirectory == null
                ? null
                : cacheDirectory.listFiles();

            if (files == null) {
                throw new IOException("CSV staging directory unavailable");
            }

            for (File file : files) {
                String name = file.getName();
                boolean abandoned = name.startsWith("history-export-")
                    && (name.endsWith(".csv") || name.endsWith(".enc"))
                    && file.isFile()
                    && !liveStagingPaths.contains(file.getPath());

                // A file that disappeared between listing and deletion is not an error.
                if (abandoned && !file.delete() && file.exists()) {
                    throw new IOException(
                        "abandoned CSV staging cleanup failed"
                    );
                }
            }
        }
    }

    public final void checkWritable() throws IOException {
        if (
            closed
                || finished
                || failed
        ) {
            throw new IOException("CSV staging is not writable");
        }
    }

    public final void copyTo(OutputStream output) throws IOException {
        if (
            closed
                || !finished
        ) {
            throw new IOException("CSV staging is incomplete");
        }

        try (DataInputStream input = new DataInputStream(
            new BufferedInputStream(new FileInputStream(stagingFile))
        )) {
            long outputSequence = 0L;

            while (true) {
                // Interruption is checked once per frame, so a cancelled export stops between
                // frames.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }

                int length = input.readInt();

                // The 32 768 limit matches writeFrame's cap, so a corrupt length cannot cause a
                // huge allocation.
                if (
                    length <= 0
                        || length > 32_768
                ) {
                    throw new IOException("invalid CSV staging frame");
                }

                byte[] encrypted = new byte[length];
                input.readFully(encrypted);

                String wire = new String(
                    encrypted,
                    StandardCharsets.UTF_8
                );

                if (!wire.startsWith("ER1:")) {
                    throw new IOException("invalid CSV staging encoding");
                }

                long frameSequence = outputSequence++;

                // Catches the frame counter wrapping past Long.MAX_VALUE.
                if (frameSequence < 0L) {
                    throw new IOException("CSV staging sequence exhausted");
                }

                // Each frame is bound to its position so frames cannot be reordered.
                String record = cipher.decrypt(
                    wire,
                    "frame:" + frameSequence
                );

                if ("END".equals(record)) {
                    // END must be the last frame in the file; any byte after it fails the copy.
                    if (input.read() != -1) {
                        throw new IOException("trailing CSV staging bytes");
                    }

                    return;
                }

                if (!record.startsWith("DATA:")) {
                    throw new IOException("invalid CSV staging data");
                }

                byte[] chunk = Base64.decode(
                    record.substring(5),
                    Base64.NO_WRAP
                );

                try {
                    // A chunk must hold 1 to 16384 bytes, the buffer size flushBuffer works from.
                    if (
                        chunk.length == 0
                            || chunk.length
                            > 16384
                    ) {
                        throw new IOException("invalid CSV staging chunk");
                    }

                    output.write(chunk);
                } finally {
                    // Wipes the decoded plaintext even when writing it out fails.
                    Arrays.fill(chunk, (byte) 0);
                }
            }
        } catch (EOFException cause) {
            throw new IOException("incomplete CSV staging", cause);
        } catch (IOException cause) {
            throw cause;
        } catch (Exception cause) {
            throw new IOException(
                "CSV staging authentication failed",
                cause
            );
        }
    }

    /**
     * Example: 100 buffered bytes become a 136-character Base64 string in one DATA: frame, and
     * those 100 bytes are then zeroed; an empty buffer writes nothing.
     */
    public final void flushBuffer() throws IOException {
        if (bufferedBytes == 0) {
            return;
        }

        String encoded = Base64.encodeToString(
            buffer,
            0,
            bufferedBytes,
            Base64.NO_WRAP
        );

        writeFrame("DATA:" + encoded);
        Arrays.fill(buffer, 0, bufferedBytes, (byte) 0);
        bufferedBytes = 0;
    }

    @Override
    public final void close() throws IOException {
        if (closed) {
            return;
        }

        closed = true;
        IOException failure = null;

        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException cause) {
            failure = cause;
        } catch (Throwable cause) {
            // Release the key, buffer and file before the unexpected error propagates.
            if (cipher != null) {
                cipher.close();
            }

            Arrays.fill(buffer, (byte) 0);

            synchronized (STAGING_LOCK) {
                if (stagingFile != null) {
                    liveStagingPaths.remove(stagingFile.getPath());

                    if (
                        !stagingFile.delete()
                            && stagingFile.exists()
                    ) {
                        // The original error takes precedence over a cleanup failure.
                    }
                }
            }

            throw cause;
        }

        if (cipher != null) {
            cipher.close();
        }

        Arrays.fill(buffer, (byte) 0);

        synchronized (STAGING_LOCK) {
            if (stagingFile != null) {
                liveStagingPaths.remove(stagingFile.getPath());

                if (
                    !stagingFile.delete()
                        && stagingFile.exists()
                ) {
                    IOException cleanup = new IOException(
                        "CSV staging cleanup failed"
                    );

                    if (failure == null) {
                        failure = cleanup;
                    } else {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
        }

        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Encrypts one record under its frame number, then appends the byte length and the bytes. The
     * sequence counter is consumed before encryption is attempted.
     */
    public final void writeFrame(String record) throws IOException {
        try {
            long recordSequence = sequence++;

            if (recordSequence < 0L) {
                throw new IOException("CSV staging sequence exhausted");
            }

            String encrypted = cipher.encrypt(
                record,
                "frame:" + recordSequence
            );

            byte[] encoded = encrypted.getBytes(StandardCharsets.UTF_8);

            // Frames larger than copyTo accepts are refused here.
            if (encoded.length > 32_768) {
                throw new IOException("CSV frame too large");
            }

            output.writeInt(encoded.length);
            output.write(encoded);
        } catch (IOException cause) {
            throw cause;
        } catch (Exception cause) {
            throw new IOException(
                "CSV staging encryption failed",
                cause
            );
        }
    }

}
