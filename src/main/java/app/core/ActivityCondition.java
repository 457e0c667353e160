/*
 * Tells whether a load started with a given token is still current for its activity. kind records
 * which constructor ran and picks the casts used in getAsBoolean, and context accordingly holds
 * either a Context or an AtomicBoolean.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import com.solnorel.balance.CommitmentsActivity;
import com.solnorel.balance.HistoryActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ActivityCondition implements BooleanSupplier {
		public final int kind;
		public final Activity activity;
		public final int expected;
		public final Object context;

		public ActivityCondition(CommitmentsActivity activity, int token, Context app) {
			kind = 0;
			this.activity = activity;
			expected = token;
			context = app;
		}

		public ActivityCondition(HistoryActivity activity, AtomicBoolean running, int token) {
			kind = 1;
			this.activity = activity;
			context = running;
			expected = token;
		}

		@Override public final boolean getAsBoolean() {
			switch (kind) {
				case 0: {
					CommitmentsActivity commitments = (CommitmentsActivity) activity;
					int token = expected;
					Context app = (Context) context;
					// Commitments case: true only while the token still matches loadToken and
					// canModify accepts the stored context.
					return (token == commitments.loadToken && commitments.canModify(app));
				}
				default: {
					HistoryActivity history = (HistoryActivity) activity;
					AtomicBoolean running = (AtomicBoolean) context;
					int token = expected;
					// History case: also needs the running flag to be set and the app to be
					// unlocked, so a newer load, a stop or a lock each make it false.
					return (running.get() && token == history.loadToken && !LockManager.locked);
				}
			}
		}
	}
