/*
 * Stores an encrypted payload with its salt, iteration count and key size. As a CryptoStep it
 * decrypts only by handing these values to the CipherKeys it is given.
 */
package app.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class EncryptedPayload implements CryptoStep {
    public final String payload;
    public final String salt;
    public final long iterations;
    public final int keySize;

    public EncryptedPayload(String payload, String salt, long iterations, int keySize) {
        this.payload = payload;
        this.salt = salt;
        this.iterations = iterations;
        this.keySize = keySize;
    }

    @Override
    public final Object apply(CipherKeys keys) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return keys.decrypt(this.payload, this.salt, iterations, keySize);
    }
}
