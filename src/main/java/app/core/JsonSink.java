/*
 * Receives ledger entries one at a time, as a store or a parsed document yields them. Implementers
 * may fail with I/O, cipher, key, padding or JSON exceptions, which reach the caller unchanged.
 */
package app.core;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public interface JsonSink {
    void accept(LedgerEntry entry) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
}
