package com.ixravo.googlepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.PurchaseScreen;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The hosts' part under Robolectric: the game's script calls Pay, the Play Store stand-in answers. */
class Hosts {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	final Application app = RuntimeEnvironment.getApplication();
	final BillingStore store;
	final List<String> toasts = new ArrayList<String>();
	/**
	 * Holds the last purchase request already answered; getLastIntentSenderRequest keeps returning
	 * it, so without this check each pass would buy again.
	 */
	private IntentSenderRequest answered;

	/** withStore false: a device without the Play Store. */
	Hosts(boolean withStore) {
		if (withStore) {
			store = new BillingStore(app);
			// The intent must match the one IabHelper.startSetup binds, in both action and
			// package, for the bind to reach this store.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(BIND).setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "InAppBillingService"), store);
		} else {
			store = null;
			// Binding then fails, so setup reports code 3.
			shadowOf(app).declareActionUnbindable(BIND);
		}
	}

	/** Calls Pay on a running PayActivity and opens the PayMainActivity that it starts. */
	PayMainActivity pay(String appOrderId, String productId, String productName, int amount, String acctId,
			String extInfo, String payCbUrl) {
		PayActivity game = Robolectric.buildActivity(PayActivity.class).setup().get();
		game.Pay(appOrderId, productId, productName, amount, acctId, extInfo, payCbUrl);
		return Robolectric.buildActivity(PayMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Runs the main looper, and hands the purchase screen's answers back, until nothing more happens. */
	void run(PayMainActivity activity) throws InterruptedException {
		long quietSince = System.currentTimeMillis();
		int logs = 0;
		// Inventory, consume and report threads finish at their own pace. Every new log line or
		// toast restarts the 500 ms window, so the loop ends only after both counts stop growing.
		while (System.currentTimeMillis() - quietSince < 500) {
			ShadowLooper.idleMainLooper();
			IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
			if (request != null && request != answered) {
				answered = request;
				// Sending the request starts PurchaseScreen; its intent is then taken as the next
				// started activity and built, so its onCreate gives the answer.
				request.send();
				Activity screen = Robolectric.buildActivity(PurchaseScreen.class,
						shadowOf(app).getNextStartedActivity()).setup().get();
				shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
						shadowOf(screen).getResultIntent());
			}
			List<Toast> shown = shadowOf(app).getShownToasts();
			while (toasts.size() < shown.size()) {
				// Toasts are appended in order, starting from the first one not yet copied.
				toasts.add((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts.size())), "text"));
			}
			if (logs != ShadowLog.getLogs().size() + toasts.size()) {
				logs = ShadowLog.getLogs().size() + toasts.size();
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(10);
		}
	}
}
