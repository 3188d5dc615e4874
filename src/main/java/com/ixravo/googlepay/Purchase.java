/*
 * Parses one purchase's JSON for its payload and token, keeping the JSON text and signature as
 * received for reporting.
 */
package com.ixravo.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives an empty string for a missing key, while text that is not JSON makes the
		// constructor throw JSONException.
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	String getToken() {
		return mToken;
	}

	String getOriginalJson() {
		return mOriginalJson;
	}

	String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
