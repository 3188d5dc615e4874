package com.ixravo.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayMainActivityTest {

	private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private HttpServer server;
	private String payCbUrl;

	@Before
	public void startPaymentServer() throws IOException {
		// Port 0 lets the system pick a free port, read back below to build payCbUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pay", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reports.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				// Status 200 with length -1 is a reply with no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		payCbUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
	}

	@After
	public void stopPaymentServer() {
		server.stop(0);
	}

	@Test
	public void setupFailsWithoutBillingService() throws Exception {
		Hosts hosts = new Hosts(false);
		PayMainActivity activity = pay(hosts);

		assertTrue(activity.isFinishing());
		// No billing service can be bound, so setup fails and the activity finishes, with the
		// setup-error toast shown first.
		assertTrue(hosts.toasts.get(0), hosts.toasts.get(0).startsWith("支付初始化设置错误:"));
	}

	@Test
	public void unpaidPurchaseClosesWithErrorAndReportsNothing() throws Exception {
		Hosts hosts = new Hosts(true);
		PayMainActivity activity = pay(hosts);

		assertTrue(activity.isFinishing());
		// The unpaid store answers code 1, whose name "User cancelled" appears in the last toast.
		// The later false return shows that 10002 is not the helper's recorded request code, so
		// the listener is not called again.
		assertLastToast(hosts, "购买发生错误:", "User cancelled");
		assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
		assertFalse(activity.mHelper.handleActivityResult(10002, Activity.RESULT_OK, new Intent(), 600, "", payCbUrl));
	}

	@Test
	public void shippedKeyFailsTheCheckAndTheItemLeftOwnedIsConsumedLater() throws Exception {
		KeyPair keys = newKeys();
		Hosts hosts = new Hosts(true);
		// The key is set before pay, so the activity's own purchase is signed, but its helper
		// rejects the signature. The store still keeps the item, giving an owned count of 1.
		hosts.store.setPaid(keys.getPrivate());
		PayMainActivity activity = pay(hosts);

		assertLastToast(hosts, "购买发生错误:", "Signature verification failed");
		assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(1, owned(hosts).size());

		// The store is made unpaid again and the helper swapped for one with the matching key.
		// Querying the inventory through the activity's listener then finds the leftover item,
		// verifies it and consumes it.
		hosts.store.setPaid(null);
		behindTheCheck(activity, keys);
		activity.mHelper.queryInventoryAsync(activity.mGotInventoryListener);
		hosts.run(activity);
		assertTrue(hosts.toasts.toString(), hosts.toasts.contains("消耗道具成功!"));
		assertTrue(owned(hosts).isEmpty());
	}

	@Test
	public void verifiedPurchaseIsReportedAndConsumed() throws Exception {
		KeyPair keys = newKeys();
		Hosts hosts = new Hosts(true);
		// pay runs while the store is still unpaid, so the activity's own attempt ends cancelled;
		// the purchase under test is the one launched directly afterwards with request code 10001.
		PayMainActivity activity = pay(hosts);
		hosts.store.setPaid(keys.getPrivate());
		behindTheCheck(activity, keys);
		activity.mHelper.launchPurchaseFlow(activity, "gem_pack", 10001, activity.mPurchaseFinishedListener);
		hosts.run(activity);

		Map<String, String> form = new TreeMap<String, String>();
		// The posted body is split into fields and decoded. The TreeMap sorts the names, so the
		// key set must be exactly the four fields in alphabetical order; 600 and server=2 come
		// from pay below.
		for (String field : reports.poll(5, TimeUnit.SECONDS).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
		}
		assertEquals("[amount, extInfo, purchaseData, signature]", form.keySet().toString());
		assertEquals("600", form.get("amount"));
		assertEquals("server=2", form.get("extInfo"));
		JSONObject purchase = new JSONObject(form.get("purchaseData"));
		assertEquals("gem_pack", purchase.getString("productId"));
		// The store writes the package name it got from the buy intent, which is the helper's
		// context package.
		assertEquals("com.ixravo.tigerslot", purchase.getString("packageName"));
		assertFalse(form.get("signature").isEmpty());
		assertTrue(hosts.toasts.toString(), hosts.toasts.contains("消耗道具成功!"));
		assertTrue(owned(hosts).isEmpty());
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
		Hosts hosts = new Hosts(true);
		PayMainActivity activity = pay(hosts);
		// Each newKeys call gives an unrelated pair, so the store signs with a key the helper
		// cannot verify.
		hosts.store.setPaid(newKeys().getPrivate());
		behindTheCheck(activity, newKeys());
		activity.mHelper.launchPurchaseFlow(activity, "gem_pack", 10001, activity.mPurchaseFinishedListener);
		hosts.run(activity);

		assertLastToast(hosts, "购买发生错误:", "Signature verification failed");
		assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
	}

	private PayMainActivity pay(Hosts hosts) throws InterruptedException {
		PayMainActivity activity = hosts.pay("order-1", "gem_pack", "Gems", 600, "acct-1", "server=2", payCbUrl);
		hosts.run(activity);
		return activity;
	}

	// Swaps in a helper with the test's own public key, set up against the store.
	private static void behindTheCheck(PayMainActivity activity, KeyPair keys) {
		activity.mHelper = new IabHelper(activity,
				java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// Setup starts and the main looper is idled, so the service connection is delivered and
		// mService is set before the test calls the helper; the setup result is ignored.
		activity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
			}
		});
		ShadowLooper.idleMainLooper();
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static List<String> owned(Hosts hosts) {
		// Reads the store's owned item names directly, bypassing the helper and its signature
		// check.
		return hosts.store.getPurchases(3, "com.ixravo.tigerslot", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	private static void assertLastToast(Hosts hosts, String start, String reason) {
		// Only the last toast is checked: it must begin with the given prefix and contain the
		// reason text.
		String last = hosts.toasts.get(hosts.toasts.size() - 1);
		assertTrue(last, last.startsWith(start) && last.contains(reason));
	}
}
