package com.ixravo.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Handles a single order: reads it from the extras, sets up billing, consumes owned purchases,
 * launches the purchase and then finishes.
 */
public class PayMainActivity extends Activity {

	private String appOrderId = "";
	private String productId = "";
	private String productName = "";
	private int amount = 1;
	private String acctId = "";
	private String extInfo = "";
	private String payCbUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// Expects the extras written by PayActivity.Pay1; a missing string key yields null and a
		// missing amount yields 0.
		Bundle bundle = it.getExtras();
		appOrderId = bundle.getString("appOrderId");
		productId = bundle.getString("productId");
		productName = bundle.getString("productName");
		amount = bundle.getInt("amount");
		acctId = bundle.getString("acctId");
		extInfo = bundle.getString("extInfo");
		payCbUrl = bundle.getString("payCbUrl");

		String base64EncodedPublicKey = "";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		Log.i("qingyou", "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("qingyou", "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.i("qingyou", "Starting setup." + result);
					Toast.makeText(getApplicationContext(),
							"支付初始化设置错误:" + result + ",请检查你的网络或者支付环境",
							10).show();
					finish();
					return;
				}

				// Hooray, IAB is fully set up. Now, let's get an inventory
				// of stuff we own.
				if (mHelper == null) {
					finish();
					return;
				}

				Log.d("qingyou", "tq_iap_003");
				Toast.makeText(getApplicationContext(), "正在购买:tq_iap_003",
						10).show();
				// The inventory query comes before the purchase so owned items are consumed first.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	IabHelper mHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("qingyou", "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		if (mHelper == null)
			return;

		// The helper also receives amount, extInfo and payCbUrl; when it returns false the request
		// was not its own and goes to super.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data,
				amount, extInfo, payCbUrl)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i("qingyou", "onActivityResult handled by IABUtil.");
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.i("qingyou", "query failed " + result);
				Toast.makeText(getApplicationContext(), "查询失败" + result,
						10).show();
			} else {
				List<Purchase> ownedPurchases = inventory.getAllPurchases();
				if(ownedPurchases != null) {
					Log.i("qingyou", "query suc ");
					Toast.makeText(getApplicationContext(), "查询成功,消耗物品" + result,
								10).show();
					// Each consume runs asynchronously and the purchase flow below starts without
					// waiting; every consume completion calls finish().
					for (int i = 0; i < ownedPurchases.size(); i++) {
						mHelper.consumeAsync(ownedPurchases.get(i), mConsumeFinishedListener);
					}
					// The purchase result returns through onActivityResult with this request code.
					mHelper.launchPurchaseFlow(PayMainActivity.this, productId,
						10001, mPurchaseFinishedListener);
				} else {
					 // With no purchase list, nothing is consumed and the purchase starts
					 // directly.
					 Log.i("qingyou", "query suc111 ");
					mHelper.launchPurchaseFlow(PayMainActivity.this, productId,
						10001, mPurchaseFinishedListener);
				}
			}
		}
	};


	/**
	 * Finishes the activity on every path, whether consumption succeeded or failed.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("qingyou", "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if (mHelper == null) {
				Toast.makeText(getApplicationContext(), "消耗道具异常!" + result,
						10).show();
				finish();
				return;
			}
			if (result.isSuccess()) {
				Log.i("qingyou", "Consumption successful. Provisioning.");
				Toast.makeText(getApplicationContext(), "消耗道具成功!",
						10).show();
			} else {
				Log.i("qingyou", "Error while consuming: " + result);
				Toast.makeText(getApplicationContext(), "消耗道具失败!" + result,
						10).show();
			}
			Log.d("qingyou", "End consumption flow.");
			finish();
			return;
		}
	};

	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("qingyou", "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				finish();
				return;
			}

			if (result.isFailure()) {
				Toast.makeText(getApplicationContext(), "购买发生错误:" + result,
						10).show();
				Log.i("qingyou", "Error purchasing: " + result);
				finish();
				return;
			}

			// Verification must pass before the purchase is consumed.
			if (!verifyDeveloperPayload(purchase)) {
				Log.i("qingyou",
						"Error purchasing. Authenticity verification failed.");
				Toast.makeText(getApplicationContext(), "购买验证失败",
						10).show();
				finish();
				return;
			}

			// Consumption is asynchronous; finish() below runs right away, and the consume
			// callback calls finish() again when it completes.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			Toast.makeText(getApplicationContext(),
					"购买成功,根据网络情况10秒左右到帐,祝您游戏愉快", 10).show();
			Log.i("qingyou", "Purchase successful.");
			finish();
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

}
