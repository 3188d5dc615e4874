package com.ixravo.googlepay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: an order paid as the game pays it, against the Play Store stand-in, which answers unpaid.
 * mvn -q test -Dtest=PayExample [-DproductId=…] [-Damount=…] [-DnoStore=true] …
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void run() throws InterruptedException {
		// Logs go to standard output, to be read alongside the toasts printed below.
		ShadowLog.stream = System.out;
		// noStore=true binds no billing service, so the run shows the setup failure.
		Hosts hosts = new Hosts(!Boolean.getBoolean("noStore"));
		PayMainActivity activity = hosts.pay(System.getProperty("appOrderId", "order-1"),
				System.getProperty("productId", "gem_pack"), System.getProperty("productName", "Gem pack"),
				Integer.getInteger("amount", 100), System.getProperty("acctId", "player-1"),
				System.getProperty("extInfo", "server=1"), System.getProperty("payCbUrl", "http://127.0.0.1:8080/pay"));
		hosts.run(activity);
		for (String toast : hosts.toasts) {
			System.out.println("Toast: " + toast);
		}
		System.out.println("PayMainActivity finished: " + activity.isFinishing());
	}
}
