/*
 * Watches the SMS provider during onboarding and holds two FutureTasks, built from SnapshotLoader
 * and BalanceLoader, which are not started here. finish tears the watch down only after one call
 * has passed true and the probe task is done.
 */
package app.core;

import android.content.Context;
import android.provider.Telephony;
import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmsOnboarding {
		public static SmsOnboarding instance;

		public final AtomicInteger pending = new AtomicInteger();
		public final Context context;
		public final FutureTask loadTask;
		public final FutureTask probeTask;
		public final boolean observing;
		public final BalanceObserver smsObserver = new BalanceObserver(this);
		public boolean finished;

		public SmsOnboarding(Context c) {
			context = c;
			boolean smsObserving = true;
			try {
				c.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
			} catch (RuntimeException e) {
				smsObserving = false;
				Log.w("Balance", "could not observe SMS during onboarding", e);
			}
			observing = smsObserving;
			loadTask = new FutureTask(new SnapshotLoader(this, c));
			probeTask = new FutureTask(new BalanceLoader(c));
		}

		public final void finish(boolean observed) {
			synchronized (SmsOnboarding.class) {
				finished |= observed;
				// finished stays true once set, and once instance is nulled later calls return
				// early, so unregistering runs at most once and only for the current instance.
				if (instance != this || !finished || !probeTask.isDone()) return;
				instance = null;
			}
			if (observing) context.getContentResolver().unregisterContentObserver(smsObserver);
		}
	}
