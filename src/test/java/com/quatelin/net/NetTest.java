package com.quatelin.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.io.VerifiableDataObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

public class NetTest {
	private static final byte[] PAYLOAD = new byte[5000];
	static {
		for (int i = 0; i < PAYLOAD.length; i++) {
			// A repeating byte pattern, so a short or shifted copy fails the array comparison.
			PAYLOAD[i] = (byte) (i * 31);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Loopback server;
	/**
	 * Counts calls to /flaky: the first gets 503, later ones 200. Each test runs on a new
	 * instance, so it starts at 0.
	 */
	private int flaky;

	@Before
	public void start() throws Exception {
		server = new Loopback(ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/threats.db")) {
				Loopback.reply(ex, 200, PAYLOAD);
			} else if (path.equals("/flaky")) {
				Loopback.reply(ex, flaky++ == 0 ? 503 : 200, PAYLOAD);
			} else if (path.equals("/missing")) {
				Loopback.reply(ex, 404, new byte[0]);
			} else {
				// Echoes method, the X-Scan header ("null" when absent) and the body, e.g. "GET
				// null " for a bare GET.
				String echo = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Scan") + " " + Loopback.read(ex.getRequestBody());
				Loopback.reply(ex, 200, echo.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	@After
	public void stop() {
		server.close();
	}

	private static class Progress implements UpdateableObject {
		int maximum = -1;
		int value = -1;

		public void setMaximum(int maximum) {
			this.maximum = maximum;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	@Test
	public void downloadableFileReplacesItselfOnlyWhenTheDownloadSucceeds() throws Exception {
		// The db folder does not exist yet, so the download has to create it.
		String dest = tmp.getRoot() + "/db/threats.db";
		DownloadableFile file = new DownloadableFile(dest, server.url("/threats.db"));
		Progress progress = new Progress();
		assertTrue(file.download(progress));
		assertTrue(file.isDownloaded());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(file.toPath()));
		// Both the maximum and the final value equal the 5000-byte length.
		assertEquals(PAYLOAD.length, progress.maximum);
		assertEquals(PAYLOAD.length, progress.value);

		DownloadableFile failing = new DownloadableFile(dest, server.url("/missing"));
		// A 404 for the same destination returns false and leaves the earlier bytes in place.
		assertFalse(failing.download());
		assertFalse(failing.isDownloaded());
		assertArrayEquals(PAYLOAD, Files.readAllBytes(file.toPath()));

		// a new destination gets its parent folder only, and a failed attempt is tried again
		File fresh = new File(tmp.getRoot(), "new/threats.db");
		assertFalse(new DownloadableFile(fresh.getPath(), server.url("/missing")).download());
		// The failed attempt made the parent folder but no file.
		assertTrue(fresh.getParentFile().isDirectory() && !fresh.exists());
		// Two attempts: the first gets 503, the second succeeds.
		assertTrue(new DownloadableFile(fresh.getPath(), server.url("/flaky")).download(null, 2));
		assertArrayEquals(PAYLOAD, Files.readAllBytes(fresh.toPath()));
	}

	@Test
	public void submitRequestSendsEachMethodWithItsBodyAndHeaders() throws Exception {
		NetworkManager manager = NetworkManager.getInstance();
		URL url = server.url("/scan");
		for (NetworkManager.RequestType type : new NetworkManager.RequestType[] { NetworkManager.RequestType.POST, NetworkManager.RequestType.PUT }) {
			NetworkResponse response = manager.submitRequest(type, url, "text/plain", "report", Collections.singletonMap("X-Scan", "7"));
			assertEquals(200, response.getResponseCode());
			assertEquals(type + " 7 report", Loopback.read(response.getStream()));
		}
		assertEquals("DELETE null ", Loopback.read(manager.submitRequest(NetworkManager.RequestType.DELETE, url, null).getStream()));
		// GET sends no body, so "ignored" never reaches the server.
		assertEquals("GET null ", Loopback.read(manager.submitRequest(NetworkManager.RequestType.GET, url, "ignored").getStream()));
		// hasConnection is static; a successful request sets it, and the 404 that throws
		// IOException clears it.
		assertTrue(NetworkManager.hasConnection);
		try {
			manager.submitRequest(NetworkManager.RequestType.GET, server.url("/missing"), null);
			fail("404 read");
		} catch (IOException e) {
			assertFalse(NetworkManager.hasConnection);
		}
	}

	@Test
	public void urlFactoryResolvesItsSchemes() throws Exception {
		for (String res : new String[] { "res:/com/quatelin/net/URLFactory.class", "res:URLFactory.class" }) {
			// 0xCAFEBABE opens every class file; both the absolute and the relative res: forms
			// find it.
			assertEquals(0xCAFEBABE, new DataInputStream(URLFactory.getURL(res).openStream()).readInt());
		}
		// "this:" resolves to a directory that holds the compiled classes.
		assertTrue(new File(new File(URLFactory.getURL("this:").toURI()), "com/quatelin/net/URLFactory.class").isFile());

		String base = "http://127.0.0.1:" + server.server.getAddress().getPort();
		// With a base given, res:/scan resolves against the HTTP server and reaches the echo
		// handler.
		assertEquals("GET null ", NetworkManager.getInstance().downloadToString(URLFactory.getURL("res:/scan", base), null));

		URL dynamic = URLFactory.generateDynamicURL("greeting", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
		assertEquals("hello", NetworkManager.getInstance().downloadToString(dynamic, null));
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// keytool comes from the running JDK, so none is needed on the PATH.
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = Loopback.read(p.getInputStream());
		// keytool's output is the assertion message, so a failure shows why.
		assertEquals(out, 0, p.waitFor());
	}

	private static String fetch(URL url, SSLSocketFactory factory) throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setSSLSocketFactory(factory);
		return Loopback.read(con.getInputStream());
	}

	@Test
	public void sslTrustsTheGivenCertificatesOnly() throws Exception {
		String p12 = tmp.getRoot() + "/server.p12";
		String pem = tmp.getRoot() + "/server.pem";
		keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", p12, "-storepass", "secret");
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", p12, "-storepass", "secret", "-file", pem);
		KeyStore keys = SSL.getKeyStore(new FileInputStream(p12), "PKCS12", "secret".toCharArray());

		// a source holding two certificates gives two entries
		byte[] cert = Files.readAllBytes(new File(pem).toPath());
		// The same PEM certificate written twice; the second entry gets the alias "server-1".
		byte[] twice = Arrays.copyOf(cert, cert.length * 2);
		System.arraycopy(cert, 0, twice, cert.length, cert.length);
		VerifiableDataObject source = new VerifiableDataObject("server.pem");
		source.setData(twice);
		KeyStore trust = SSL.createKeyStore(Collections.singletonList(new CertificateEntry<>("server", source)));
		assertEquals(new HashSet<>(Arrays.asList("server", "server-1")), new HashSet<>(Collections.list(trust.aliases())));

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create();
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		try (Loopback secure = new Loopback(https, ex -> Loopback.reply(ex, 200, "secure".getBytes(StandardCharsets.UTF_8)))) {
			// Trusting only the created store, the handshake succeeds.
			assertEquals("secure", fetch(secure.url("/"), SSL.getSocketFactory(keys, trust, "secret")));
			try {
				fetch(secure.url("/"), SSL.getNaiveSocketFactory());
				fail("unknown certificate trusted");
			} catch (SSLHandshakeException e) {
				// the platform's trust store does not hold it
			}
		}
	}
}
