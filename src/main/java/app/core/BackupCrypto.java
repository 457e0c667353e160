/*
 * Password-based encryption of a backup file. The key is PBKDF2-HMAC-SHA256 of the password over a
 * random 16-byte salt; the salt itself is the file's header IV, so a restore can derive the same
 * key. The body is a run of AES/GCM blocks: a type byte (1 data, 2 end), the sealed length and the
 * sealed bytes. Each block's nonce is the IV's first 12 bytes with the block counter folded into
 * the last eight, and the type and counter are its associated data, so a block moved, dropped or
 * retyped fails to open. read returns the plaintext of a whole file, and a wrong password, a
 * changed byte or a missing end block all fail there.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackupCrypto {
    public static final byte[] EMPTY = new byte[0];
    public static final SecureRandom random = new SecureRandom();
    public static final int ITERATIONS = 120000;

    /** The header IV of a file whose key comes from salt: the salt itself, copied. */
    public static byte[] deriveIv(byte[] salt) {
        return salt.clone();
    }

    public static SecretKeySpec deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } finally {
            spec.clearPassword();
        }
    }

    public static GCMParameterSpec blockSpec(byte[] iv, long counter) {
        byte[] nonce = new byte[12];
        System.arraycopy(iv, 0, nonce, 0, 12);
        for (int i = 0; i < 8; i++) nonce[4 + i] ^= (byte) (counter >>> (56 - 8 * i));
        return new GCMParameterSpec(128, nonce);
    }

    public static byte[] blockAad(int type, long counter) {
        return ByteBuffer.allocate(9).put((byte) type).putLong(counter).array();
    }

    /** Seals the first length bytes of data as block number counter of the given type. */
    public static void writeBlock(OutputStream out, Cipher cipher, SecretKeySpec key, byte[] iv, int type, long counter, byte[] data, int length) throws IOException, GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, key, blockSpec(iv, counter));
        cipher.updateAAD(blockAad(type, counter));
        byte[] sealed = cipher.doFinal(data, 0, length);
        out.write(ByteBuffer.allocate(5).put((byte) type).putInt(sealed.length).array());
        out.write(sealed);
    }

    /**
     * Opens a whole backup file written by EncryptedBackupStream. A wrong password or a changed
     * block throws AEADBadTagException; a short file, an unknown type, an oversized block or data
     * after the end block throws IOException.
     */
    public static byte[] read(InputStream input, char[] password) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(input);
        byte[] iv = new byte[16];
        in.readFully(iv);
        SecretKeySpec key = deriveKey(password, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long counter = 0; ; counter++) {
            int type;
            int length;
            try {
                type = in.readUnsignedByte();
                length = in.readInt();
            } catch (EOFException e) {
                throw new IOException("backup is truncated", e);
            }
            if ((type != 1 && type != 2) || length < 16 || length > 65536 + 16) {
                throw new IOException("backup block is malformed");
            }
            byte[] sealed = new byte[length];
            in.readFully(sealed);
            cipher.init(Cipher.DECRYPT_MODE, key, blockSpec(iv, counter));
            cipher.updateAAD(blockAad(type, counter));
            byte[] plain = cipher.doFinal(sealed);
            if (type == 2) {
                if (plain.length != 0 || in.read() != -1) throw new IOException("backup has data after its end");
                return out.toByteArray();
            }
            out.write(plain);
        }
    }
}
