/*
 * Connects to the Play billing service and drives a purchase from buy intent to a verified,
 * reported result. startSetup binds the service and stores its interface in mService. The
 * inventory, consume and purchase calls all dereference mService, so setup must have connected
 * before any of them runs. queryInventoryAsync and consumeAsync do their binder work on a new
 * thread and post the listener call to the main looper through mMainHandler. launchPurchaseFlow
 * records its request code and listener; handleActivityResult matches that code, checks the
 * signature against the constructor's key, parses the purchase, starts the report to the payment
 * URL and then tells the listener.
 */
package com.ixravo.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, the items owned, consumption and
 * the purchase flow, whose verified purchases are reported to the game's payment server.
 */
public class IabHelper {

	// the billing service's answers
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Used as the response whenever the result intent is missing or carries no response code.
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// the helper's own answers
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative so they cannot clash with the service's codes, which
	 * IabResult.toString indexes from 0.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Every service call passes version 3 with the in-app item type, and setup checks that this
	 * pair is supported.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	/**
	 * Holds the application context, so the helper keeps no reference to the context passed in.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Listener calls from the worker threads are posted here so they run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private IInAppBillingService mService;
	private boolean mDebugLog = false;
	/**
	 * Both are set by launchPurchaseFlow and read by handleActivityResult, so only the latest
	 * purchase flow is tracked; a second launch replaces the first one's code and listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * If binding is refused, the listener is called at once on the caller's thread; otherwise it
	 * is called from onServiceConnected, once for each connection the system delivers.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// The service's code is passed on unchanged, so a failure such as 3 reaches
					// the listener as 3 with the "not supported" message.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					logDebug("isBillingSupported: " + response);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means no connection will be delivered, so the listener gets code 3 here
		// instead.
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * The inventory reaches the listener even on failure, holding whatever was added before the
	 * failing step: with three owned items whose second fails verification, the listener gets
	 * -1003 and an inventory with only the first item.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// getPurchases is called once with a null continuation token, so only the first answer's
		// items are read.
		Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		logDebug("Owned items response: " + response);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		// The data and signature lists are paired by index: the signature at i belongs to the
		// purchase data at i.
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseDataList.size(); i++) {
			// Verification comes before parsing, so an item is added only when its exact JSON text
			// carries a valid signature; the first failure ends the loop.
			if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
			}
			inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * The item is identified only by the purchase token, and the same Purchase object is handed
	 * back to the listener with the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					logDebug("Consume response: " + response);
					result = new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Error consuming.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread. A failure before the buy screen opens reaches the listener at
	 * once with a null purchase. Otherwise the answer arrives through the activity's result
	 * callback, which must pass it to handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		logDebug("Constructing buy intent for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			// The developer payload is sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// The sender starts with an empty fill-in intent and no flag changes, so the result
			// returns to act under requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * For a request code other than the last one launched, it returns false and leaves the
	 * listener alone. For a matching code it calls the listener once and returns true. amount,
	 * extInfo and payCbUrl are used only when a verified purchase is reported.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, int amount, String extInfo,
			String payCbUrl) {
		if (requestCode != mRequestCode) {
			return false;
		}
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
		// A cancelled activity result overrides an OK code: RESULT_CANCELED with response 0
		// becomes 1, user cancelled, while a nonzero code from the intent is kept.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		logDebug("Purchase result code: " + resultCode + ", response: " + response);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
			return true;
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The signature is checked on the raw strings before any parsing, so unverified data is
		// never parsed or reported.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Failed to parse purchase data."), null);
			return true;
		}
		// The report runs on its own thread, so the listener hears success whatever the server
		// answers, and even if it cannot be reached.
		reportPurchase(payCbUrl, amount, extInfo, purchase);
		mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
		return true;
	}

	// Posts the verified purchase to the game's payment server, off the main thread.
	private void reportPurchase(final String payCbUrl, final int amount, final String extInfo, final Purchase purchase) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The body has four fields in fixed order, e.g.
					// amount=600&extInfo=server%3D2&purchaseData=…&signature=…; each text value is
					// URL-encoded as UTF-8 so an = or & inside it cannot split fields.
					String body = "amount=" + amount + "&extInfo=" + URLEncoder.encode(extInfo, "UTF-8")
							+ "&purchaseData=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
							+ "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(payCbUrl).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// The HTTP status is only logged; neither it nor an IOException changes
					// anything, and nothing is retried.
					logDebug("Purchase reported to " + payCbUrl + ": HTTP " + conn.getResponseCode());
					conn.disconnect();
				} catch (IOException e) {
					Log.e(TAG, "Purchase report to " + payCbUrl + " failed: " + e);
				}
			}
		}).start();
	}

	// True only when the signature is the SHA1withRSA signature of the data under the app's public key.
	boolean verifyPurchase(String signedData, String signature) {
		// An empty key, data or signature gives false without any verification attempt.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is Base64 of an X.509 public-key encoding. Malformed Base64 throws
			// IllegalArgumentException and a bad key throws GeneralSecurityException; both are
			// caught below as a failed check.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the exact JSON text, which is why Purchase
			// keeps the original string.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		// Only debug messages depend on this flag; errors go to Log.e regardless.
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
