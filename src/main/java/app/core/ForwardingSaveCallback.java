/*
 * Receives history entries and hands each one to HistoryActivity.acceptEntry together with a fixed
 * set of arguments captured at construction. The sets, lists and store are held by reference, not
 * copied, so whatever acceptEntry changes in them is seen by whoever built this callback.
 */
package app.core;

import android.content.Context;

import com.solnorel.balance.HistoryActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ForwardingSaveCallback implements JsonSink {
	public final HistoryActivity activity;
	public final Context context;
	public final LinkedHashSet selectedKeys;
	public final LinkedHashSet pendingKeys;
	public final ProgressReporter store;
	public final boolean forceSave;
	public final ArrayList items;
	public final ArrayList removedItems;
	public final CipherKeys options;
	public final HistoryRowInserter listener;

	public ForwardingSaveCallback(HistoryActivity activity, Context context, LinkedHashSet selectedKeys, LinkedHashSet pendingKeys, ProgressReporter store, boolean forceSave, ArrayList items, ArrayList removedItems, CipherKeys options, HistoryRowInserter listener) {
		this.activity = activity;
		this.context = context;
		this.selectedKeys = selectedKeys;
		this.pendingKeys = pendingKeys;
		this.store = store;
		this.forceSave = forceSave;
		this.items = items;
		this.removedItems = removedItems;
		this.options = options;
		this.listener = listener;
	}

	@Override
	public void accept(LedgerEntry entry) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException, org.json.JSONException {
		// The HistoryRowInserter listener is told only about entries the activity accepts; rejected entries
		// produce no callback.
		if (activity.collectEntry(context, entry, selectedKeys, pendingKeys, store, forceSave, items, removedItems, options)) {
			listener.accept(entry);
		}
	}
}
