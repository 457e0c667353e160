/*
 * Receives the cash gaps a ResidualStore scan finds during a history load and adds each one that
 * passes the request's direction and date filter and the search terms to the Timeline as a
 * payment, as loadHistory does for gaps collected in memory.
 */
package app.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class GapFill implements EntryHandler {
    public final RenderRequest request;
    public final HistoryRowBuilder enricher;
    public final Timeline timeline;
    public final int kind;

    public GapFill(RenderRequest request, HistoryRowBuilder enricher, Timeline timeline, int kind) {
        this.request = request;
        this.enricher = enricher;
        this.timeline = timeline;
        this.kind = kind;
    }

    @Override
    public void handle(BalanceSnapshot gap) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (HistoryLoader.matchesFilter(gap, request) && enricher.matchesFilter(gap)) timeline.addPayment(gap);
    }
}
