// Stand-in for the Play Store's in-app billing service (version 3), which only a device has.
// It answers unpaid: its purchase screen answers "user cancelled" and nothing becomes owned,
// until a test's own call to setPaid hands it the private key with which it signs purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {

	// the store whose purchase screen is open
	static BillingStore current;

	private final Context context;
	// sku -> {purchase data, signature, purchase token}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private PrivateKey signingKey;
	private int orders;

	public BillingStore(Context context) {
		this.context = context;
		current = this;
	}

	public synchronized void setPaid(PrivateKey signingKey) {
		this.signingKey = signingKey;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	/**
	 * This stub ignores the API version, package name and continuation token and returns every
	 * owned item in one answer with code 0, unlike the real service, which answers for the given
	 * package and can split long lists with a continuation token.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			items.add(item.getKey());
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		if (sku == null || sku.isEmpty()) {
			answer.putInt("RESPONSE_CODE", 4);
		} else if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
		} else {
			Intent screen = new Intent(context, PurchaseScreen.class).putExtra("packageName", packageName)
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}

	// The purchase screen's answer: "user cancelled" while unpaid, else the signed purchase, now owned.
	synchronized Intent buy(String packageName, String sku, String developerPayload) {
		Intent answer = new Intent();
		if (signingKey == null) {
			return answer.putExtra("RESPONSE_CODE", 1);
		}
		try {
			String token = "token." + ++orders;
			String data = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(signingKey);
			signer.update(data.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			owned.put(sku, new String[] { data, signature, token });
			return answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			return answer.putExtra("RESPONSE_CODE", 6);
		}
	}
}
