/*
 * Keyed digester of a store: digest gives the Base64 of HMAC-SHA256 over its parts, each part
 * preceded by its UTF-8 length, so ("ab", "c") and ("a", "bc") never collide. The key is copied, so
 * the caller may wipe its array.
 */
package app.core;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CipherKeys {
    public final SecretKeySpec digestKey;

    public CipherKeys(byte[] key) {
        this.digestKey = new SecretKeySpec(key, "HmacSHA256");
    }

    public final String digest(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(digestKey);
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                mac.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                mac.update(bytes);
            }
            return Base64.encodeToString(mac.doFinal(), Base64.NO_WRAP);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
