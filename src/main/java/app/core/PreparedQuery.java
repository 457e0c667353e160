/*
 * Captures the arguments of one lookup so it can run later as a CryptoStep. When execute receives
 * a CipherKeys, it forwards the stored values to that object's lookup method.
 */
package app.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class PreparedQuery implements CryptoStep {
    public final ParsedSms source; public final int kind; public final String slot; public final String account;
    public final long fromDate;
    public final Long toDate;
    public PreparedQuery(ParsedSms source, int kind, String slot, String account, long fromDate, Long toDate) {
        this.source = source; this.kind = kind; this.slot = slot; this.account = account;
        this.fromDate = fromDate; this.toDate = toDate;
    }
    @Override public final Object apply(CipherKeys transaction) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // toDate must be non-null by now, because unboxing a null Long here throws
        // NullPointerException before lookup is reached.
        long toDateValue = toDate;
        return transaction.lookup(source, kind, slot, account, fromDate, toDateValue);
    }
}
