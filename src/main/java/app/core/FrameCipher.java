/*
 * AES/GCM cipher for store rows and staging frames. Each cipher holds a 32-byte key derived with
 * HMAC-SHA256 from a base key and a label, so one base key gives a separate key per use. encrypt
 * seals a text under associated data that names the row or frame, and gives "ER1:" plus the
 * Base64 of a random 12-byte IV and the ciphertext; decrypt opens only that form under the same
 * associated data. close wipes the key. Checked errors pass out unchanged through sneakyThrow.
 */
package app.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FrameCipher implements AutoCloseable {
    public static final String MASTER_ALIAS = "balance_master_key";
    public static final SecureRandom random = new SecureRandom();

    public final byte[] key;
    public boolean closed;

    public FrameCipher(byte[] key) {
        this.key = key;
    }

    /** The keystore's HMAC key from which the app's own keys are derived; made on first use. */
    public static Key masterKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(MASTER_ALIAS, null);
            if (key != null) return key;
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(MASTER_ALIAS, KeyProperties.PURPOSE_SIGN).build());
            return generator.generateKey();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] hmac(Key key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static FrameCipher derive(Key base, String label) {
        return new FrameCipher(hmac(base, label));
    }

    /** Opens a cipher from a key kept wrapped by KeyVault (its Base64 text). */
    public static FrameCipher open(String wrappedKey, String label) {
        byte[] base = null;
        try {
            base = Base64.decode(KeyVault.unwrap(wrappedKey), Base64.NO_WRAP);
            if (base.length != 32) throw new Exception("invalid store key");
            return derive(new SecretKeySpec(base, "HmacSHA256"), label);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            if (base != null) Arrays.fill(base, (byte) 0);
        }
    }

    public final String encrypt(String plain, String aad) {
        return encrypt(plain, aad.getBytes(StandardCharsets.UTF_8));
    }

    public final String encrypt(String plain, byte[] aad) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return "ER1:" + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final String encrypt(byte[] plain, String aad) {
        return encrypt(new String(plain, StandardCharsets.UTF_8), aad);
    }

    /** Seals UTF-8 bytes, as encrypt seals their text. */
    public final String seal(byte[] plain, byte[] aad) {
        return encrypt(new String(plain, StandardCharsets.UTF_8), aad);
    }

    public final String decrypt(String wire, String aad) {
        return decrypt(wire, aad.getBytes(StandardCharsets.UTF_8));
    }

    /** A wrong key, other associated data or any changed byte fails with AEADBadTagException. */
    public final String decrypt(String wire, byte[] aad) {
        try {
            if (wire == null || !wire.startsWith("ER1:")) throw new BadPaddingException("invalid ciphertext encoding");
            byte[] data = Base64.decode(wire.substring(4), Base64.NO_WRAP);
            if (data.length < 12 + 16) throw new BadPaddingException("truncated ciphertext");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(), new GCMParameterSpec(128, data, 0, 12));
            cipher.updateAAD(aad);
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final SecretKeySpec aesKey() {
        if (closed) throw new IllegalStateException("cipher is closed");
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public final void close() {
        closed = true;
        Arrays.fill(key, (byte) 0);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
