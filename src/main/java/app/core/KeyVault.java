/*
 * Keeps store keys wrapped under an AES key that never leaves the Android keystore. wrap encrypts
 * a key's text with AES/GCM under the keystore key (made on first use) and gives "KV1:" plus the
 * Base64 of IV and ciphertext; unwrap reverses it and fails on any other form or a wrong key.
 */
package app.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeyVault {
    public static final String ALIAS = "balance_store_vault";

    public static SecretKey vaultKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static String wrap(String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks the IV itself; it is stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, vaultKey());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return "KV1:" + Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String unwrap(String wrapped) throws Exception {
        if (wrapped == null || !wrapped.startsWith("KV1:")) throw new Exception("invalid wrapped key");
        byte[] data = Base64.decode(wrapped.substring(4), Base64.NO_WRAP);
        if (data.length <= 12) throw new Exception("invalid wrapped key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, vaultKey(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
