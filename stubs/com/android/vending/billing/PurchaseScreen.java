// Stand-in for the Play Store's purchase screen: it answers at once with what BillingStore.buy gives.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent order = getIntent();
		Intent answer = BillingStore.current.buy(order.getStringExtra("packageName"), order.getStringExtra("sku"),
				order.getStringExtra("developerPayload"));
		setResult(answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? RESULT_OK : RESULT_CANCELED, answer);
		finish();
	}
}
