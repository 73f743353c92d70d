package com.quatelin.mobile.net;

import static com.quatelin.mobile.MainLooper.whileLooping;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.NetworkResponse;
import com.quatelin.net.WirelessNetwork;
import com.quatelin.os.OS;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class MobileNetworkManagerTest {
	private HttpServer server;
	private URL url;
	private WifiManager wifi;
	private MobileNetworkManager manager;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Each test runs in a new application: hand its services to the manager's shared fields.
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		MobileNetworkManager.wifiManager = wifi;
		MobileNetworkManager.connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		manager = (MobileNetworkManager) NetworkManager.getInstance();

		// Answers with the method, the X-Client header and the body it received.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Client") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The port is read back because port 0 let the system pick a free one.
		url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String text(NetworkResponse response) throws Exception {
		return new String(response.getStream().readAllBytes(), UTF_8);
	}

	@Test
	public void getAndPostReachTheServer() throws Exception {
		NetworkResponse get = manager.submitRequest(NetworkManager.RequestType.GET, url, null);
		assertEquals(200, get.getResponseCode());
		// No X-Client header gives "null" and the empty body leaves the trailing space.
		assertEquals("GET null ", text(get));

		HashMap<String, String> header = new HashMap<String, String>();
		header.put("X-Client", "mobile");
		assertEquals("POST mobile a=1&b=2",
				text(manager.submitRequest(NetworkManager.RequestType.POST, url, "a=1&b=2", header)));

		server.createContext("/none", exchange -> {
			// -1 sends no body at all; the manager must still return an empty stream rather than
			// fail.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		NetworkResponse none = manager.submitRequest(NetworkManager.RequestType.POST, new URL(url, "/none"), "a=1");
		assertEquals(204, none.getResponseCode());
		assertEquals("", text(none));
	}

	@Test
	public void wifiLocksHoldOffDisablingUntilForcedOrRemoved() {
		assertTrue(manager.enableWifi());
		MobileNetworkManager.registerWifiLock();
		try {
			// A registered lock makes a plain disable refuse and leave wifi on, while
			// disableWifi(true) goes past it.
			assertFalse(manager.disableWifi());
			assertTrue(wifi.isWifiEnabled());
			assertTrue(manager.disableWifi(true));
			assertFalse(wifi.isWifiEnabled());
			assertTrue(manager.enableWifi());
		} finally {
			// The lock is registered on the class, not on this manager; left in place, it would
			// hold off disabling in later tests.
			MobileNetworkManager.removeWifiLock();
		}
		assertTrue(manager.disableWifi());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void networkListsComeFromTheScan() throws Exception {
		wifi.setWifiEnabled(true);
		// Only "cafe" has empty capabilities, so it is the single open network. WEP counts as
		// secured.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "aa:aa", "[WPA2]", -40, 2412),
				ShadowScanResult.newInstance("cafe", "bb:bb", "", -70, 2412),
				ShadowScanResult.newInstance("office", "cc:cc", "[WPA2]", -60, 2412),
				ShadowScanResult.newInstance("street", "dd:dd", "[WEP]", -50, 2412)));
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"home\"";
		home.BSSID = "aa:aa";
		// Configured SSIDs carry quotes, as the platform stores them. home is matched by its
		// BSSID.
		wifi.addNetwork(home);
		// Known by name only: found through its quoted SSID.
		WifiConfiguration office = new WifiConfiguration();
		office.SSID = "\"office\"";
		wifi.addNetwork(office);

		List<String> configured = new ArrayList<String>();
		for (WifiConfiguration configuration : manager.getBestConfiguredNetworkList()) {
			configured.add(configuration.SSID);
		}
		// Sorted so the check does not depend on the order of the list.
		configured.sort(null);
		assertEquals(Arrays.asList("\"home\"", "\"office\""), configured);
		assertEquals(1, manager.getBestOpenNetworkList().size());
		assertEquals("cafe", manager.getBestOpenNetworkList().get(0).SSID);

		// The same scan through the OS layer's wireless adapter.
		List<WirelessNetwork> found = whileLooping(
				() -> OS.getInstance().getSystemHardware().getWirelessAdapters().get(0).getAvailableNetworks());
		// The adapter lists all four networks in scan order: index 0 is home and index 1 the open
		// cafe.
		assertEquals(4, found.size());
		assertEquals("home", found.get(0).getSsid());
		assertEquals("aa:aa", found.get(0).getMacAddress());
		assertTrue(found.get(0).isSecurityEnabled());
		assertFalse(found.get(1).isSecurityEnabled());
	}

	@Test
	public void bestListsWaitForAScanAndPutTheStrongestFirst() throws Exception {
		wifi.setWifiEnabled(true);
		// No scan yet: the list is empty until the scan the manager starts comes in.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		// The call blocks until the scan broadcast arrives. It runs on another thread so this one
		// can drive the main looper that delivers it.
		FutureTask<List<ScanResult>> open = new FutureTask<List<ScanResult>>(manager::getBestOpenNetworkList);
		new Thread(open).start();
		Application app = RuntimeEnvironment.getApplication();
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Waits up to 400 × 5 ms, two seconds, for the manager to register its receiver. A
		// broadcast sent before that would reach no one.
		for (int i = 0; i < 400 && !shadowOf(app).hasReceiverForIntent(scanned); i++) {
			Thread.sleep(5);
		}
		// The scan the manager waits for finds two open networks.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("far", "aa:aa", "", -85, 2412),
				ShadowScanResult.newInstance("near", "bb:bb", "", -55, 2412)));
		// Keeps broadcasting and running the main looper until the blocked call returns.
		while (!open.isDone()) {
			app.sendBroadcast(scanned);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		List<ScanResult> best = open.get();
		assertEquals(2, best.size());
		// near at -55 dBm is stronger than far at -85 dBm, so it comes first.
		assertEquals("near", best.get(0).SSID);

		for (String bssid : new String[] { "aa:aa", "bb:bb" }) {
			WifiConfiguration configuration = new WifiConfiguration();
			configuration.BSSID = bssid;
			wifi.addNetwork(configuration);
		}
		// Configurations matched by BSSID alone take their order from the scan's signal strength.
		assertEquals("bb:bb", manager.getBestConfiguredNetworkList().get(0).BSSID);
	}

	@Test
	public void observableEntityReportsUploadProgressPausesAndCancelsOnce() throws Exception {
		final AtomicLong transferred = new AtomicLong();
		final AtomicInteger canceled = new AtomicInteger();
		final List<String> states = new ArrayList<String>();
		ObservableRequestEntity.ProgressListener listener = new ObservableRequestEntity.ProgressListener() {
			public void transferred(long num) {
				transferred.set(num);
			}

			public void canceled() {
				canceled.incrementAndGet();
			}

			public void paused() {
				states.add("paused");
			}

			public void resumed() {
				states.add("resumed");
			}
		};
		DefaultHttpClient client = new DefaultHttpClient();
		// "[" before and "]" after wrap the body. The server echoes "POST null [body]", and 1 + 4
		// + 1 = 6 bytes are reported.
		ObservableRequestEntity entity = new ObservableRequestEntity(7, new ByteArrayEntity("body".getBytes(UTF_8)), listener);
		entity.setPreEntityData("[".getBytes(UTF_8));
		entity.setPostEntityData("]".getBytes(UTF_8));
		HttpPost post = new HttpPost(url.toURI());
		post.setEntity(entity);
		// Paused before the request starts, so the 300 ms wait below must see no bytes sent and
		// the upload still running.
		entity.pause();
		FutureTask<String> upload = new FutureTask<String>(() -> EntityUtils.toString(client.execute(post).getEntity()));
		new Thread(upload).start();
		Thread.sleep(300);
		assertFalse(upload.isDone());
		assertEquals(0, transferred.get());
		entity.resume();
		assertEquals("POST null [body]", upload.get(10, TimeUnit.SECONDS));
		assertEquals(6, transferred.get());
		assertEquals(Arrays.asList("paused", "resumed"), states);

		// A wrapped entity of unknown length keeps the whole entity's length unknown.
		ObservableRequestEntity unknown = new ObservableRequestEntity(9,
				new InputStreamEntity(new ByteArrayInputStream("body".getBytes(UTF_8)), -1), listener);
		unknown.setPreEntityData("[".getBytes(UTF_8));
		assertEquals(-1, unknown.getContentLength());

		ObservableRequestEntity canceledEntity = new ObservableRequestEntity(8, new ByteArrayEntity("body".getBytes(UTF_8)), listener);
		// Canceled before sending: execute must throw, and the listener hears canceled exactly
		// once.
		canceledEntity.cancel();
		HttpPost canceledPost = new HttpPost(url.toURI());
		canceledPost.setEntity(canceledEntity);
		try {
			client.execute(canceledPost);
			fail("a canceled upload was sent");
		} catch (ObservableRequestEntity.RequestCanceledException expected) {
		}
		assertEquals(1, canceled.get());
	}

	@Test
	public void enablingFromTheDialogClosesItsProgressDialog() throws Exception {
		// Wifi is already on, so enabling from the dialog finishes at once.
		wifi.setWifiEnabled(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch answered = new CountDownLatch(1);
		manager.showEnableWifiDialog(activity, "Wifi is off", "Enable", null, "No", "Wifi", "Enabling", "Connecting",
				(which, e) -> answered.countDown());
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the click runs; the enabling ends before the UI thread gets to show its progress.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(answered.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is shown after the enabling has ended, and it must still end up
		// closed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
