/*
 * Encrypts everything written to it into a FileOutputStream as a sequence of AES/GCM blocks. The
 * constructor derives a key and IV from a fresh random salt and the password, then writes the IV
 * ahead of any data. Writes collect in a 64 KiB buffer. Each full buffer, or the remainder on
 * flush or finish, goes out through BackupCrypto.writeBlock as a type 1 block with a rising
 * counter, and finish appends a final empty type 2 block. Any failure stores the exception, wipes
 * buffers and key material, and marks the stream closed, so every later call fails.
 */
package app.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedBackupStream extends OutputStream {
    public final FileOutputStream output;
    /**
     * Plaintext staging area whose filled prefix is counted by bufferLength; it is zeroed after
     * every block.
     */
    public final byte[] buffer = new byte[65536];
    public final byte[] singleByte = new byte[1];
    public byte[] iv;
    public SecretKeySpec key;
    public Cipher cipher;
    public int bufferLength;
    /**
     * Sequence number given to each block and incremented once per block, including the final one,
     * so blocks are numbered 0, 1, 2 in order.
     */
    public long counter;
    public boolean finished;
    public boolean closed;
    /**
     * Records the failure that triggered cleanup.
     */
    public IOException error;

    public EncryptedBackupStream(FileOutputStream output, char[] password) throws IOException {
        this.output = output;
        byte[] salt = new byte[16];
        byte[] iv = null;
        try {
            try {
                BackupCrypto.random.nextBytes(salt);
                iv = BackupCrypto.deriveIv(salt);
                SecretKeySpec key = BackupCrypto.deriveKey(password, salt);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                output.write(iv);
                this.iv = iv;
                this.key = key;
                this.cipher = cipher;
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to initialize backup encryption", e);
            }
        } catch (Throwable e) {
            Arrays.fill(salt, (byte) 0);
            if (iv != null) Arrays.fill(iv, (byte) 0);
            throw e;
        }
        Arrays.fill(salt, (byte) 0);
    }

    @Override
    public final void write(int value) throws IOException {
        // Reuses one shared one-byte array so single-byte writes take the same buffered path.
        singleByte[0] = (byte) value;
        write(singleByte, 0, 1);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        checkOpen();
        if (finished) {
            throw new IOException("Backup output stream is finished");
        }
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        // The check is written as offset > bytes.length - length so it cannot overflow int; e.g.
        // offset 10 and length Integer.MAX_VALUE against a 20-byte array fail here instead of
        // wrapping.
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            throw new IndexOutOfBoundsException();
        }
        // Copies in pieces that fit the buffer and seals a block each time it reaches 65536 bytes;
        // e.g. 100000 bytes into an empty buffer emit one full block and leave 34464 bytes
        // buffered.
        while (length > 0) {
            int available = 65536 - bufferLength;
            int chunk = Math.min(length, available);
            System.arraycopy(bytes, offset, buffer, bufferLength, chunk);
            bufferLength += chunk;
            offset += chunk;
            length -= chunk;
            if (bufferLength == 65536) {
                flushBuffer();
            }
        }
    }

    @Override
    public final void flush() throws IOException {
        checkOpen();
        try {
            // A partial buffer is sealed as its own short block, so each flush can add a block
            // boundary.
            flushBuffer();
            output.flush();
        } catch (IOException e) {
            error = e;
            cleanup();
            throw e;
        }
    }

    public final void finish() throws IOException {
        checkOpen();
        if (finished) {
            return;
        }
        try {
            flushBuffer();
            byte[] empty = BackupCrypto.EMPTY;
            // The counter continues from the data blocks, so after two data blocks this empty
            // block is number 2.
            BackupCrypto.writeBlock(output, cipher, key, iv, 2, counter++, empty, empty.length);
            output.flush();
            // Set only after the output flush succeeds; afterwards writes are refused and finish
            // returns at once.
            finished = true;
            // the stream stays open after finishing; only the key material is dropped
            if (iv != null) Arrays.fill(iv, (byte) 0);
            iv = null;
            key = null;
            cipher = null;
        } catch (GeneralSecurityException e) {
            error = new IOException("Unable to encrypt backup", e);
            cleanup();
            throw error;
        } catch (IOException e) {
            error = e;
            cleanup();
            throw e;
        }
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        cleanup();
    }

    public final void flushBuffer() throws IOException {
        // An empty buffer writes nothing, so flushing after an exact 64 KiB boundary adds no
        // zero-length type 1 block.
        if (bufferLength == 0) return;
        try {
            BackupCrypto.writeBlock(output, cipher, key, iv, 1, counter++, buffer, bufferLength);
        } catch (GeneralSecurityException e) {
            error = new IOException("Unable to encrypt backup", e);
            cleanup();
            throw error;
        } catch (IOException e) {
            error = e;
            cleanup();
            throw e;
        } finally {
            // Clears the plaintext and resets the length whether or not the block was written.
            Arrays.fill(buffer, (byte) 0);
            bufferLength = 0;
        }
    }

    private void cleanup() {
        Arrays.fill(buffer, (byte) 0);
        Arrays.fill(singleByte, (byte) 0);
        bufferLength = 0;
        if (iv != null) Arrays.fill(iv, (byte) 0);
        iv = null;
        key = null;
        cipher = null;
        closed = true;
    }

    /**
     * Because cleanup always sets closed, calls after any failure get the closed message.
     */
    public final void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Backup output stream is closed");
        }
        if (error != null) {
            throw error;
        }
    }
}
