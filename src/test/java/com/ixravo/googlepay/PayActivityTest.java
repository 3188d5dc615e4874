/*
 * Checks that Pay starts PayMainActivity and passes each of its seven arguments as an extra named
 * after its parameter, with the amount stored as an int.
 */
package com.ixravo.googlepay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

	@Test
	public void payStartsPayMainActivityWithTheOrder() {
		PayActivity game = Robolectric.buildActivity(PayActivity.class).setup().get();

		// Nothing connects to this URL here; it is only carried as an extra.
		game.Pay("order-7", "gem_pack", "Gems", 600, "acct-1", "ext", "http://127.0.0.1:9/cb");

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(PayMainActivity.class.getName(), started.getComponent().getClassName());
		Bundle order = started.getExtras();
		assertEquals("order-7", order.getString("appOrderId"));
		assertEquals("gem_pack", order.getString("productId"));
		assertEquals("Gems", order.getString("productName"));
		assertEquals(600, order.getInt("amount"));
		assertEquals("acct-1", order.getString("acctId"));
		assertEquals("ext", order.getString("extInfo"));
		assertEquals("http://127.0.0.1:9/cb", order.getString("payCbUrl"));
	}
}
