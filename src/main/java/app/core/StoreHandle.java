/*
 * The keys of one open metadata store: the row cipher and the lookup digester. close wipes both.
 */
package app.core;

import java.util.Arrays;

public final class StoreHandle implements AutoCloseable {
    public final FrameCipher cipher;
    public final byte[] lookupKey;
    public final CipherKeys lookup;

    public StoreHandle(FrameCipher cipher, byte[] lookupKey) {
        this.cipher = cipher;
        this.lookupKey = lookupKey;
        this.lookup = new CipherKeys(lookupKey);
    }

    /** Both keys come from the keystore's master key and the store's owner token. */
    public static StoreHandle forOwner(String owner) {
        java.security.Key master = FrameCipher.masterKey();
        return new StoreHandle(FrameCipher.derive(master, "metadata-rows\n" + owner),
                FrameCipher.hmac(master, "metadata-lookup\n" + owner));
    }

    @Override
    public void close() {
        cipher.close();
        Arrays.fill(lookupKey, (byte) 0);
    }
}
