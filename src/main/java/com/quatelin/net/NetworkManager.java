package com.quatelin.net;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.os.OS;
import com.quatelin.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Performs the network operations of the library. Platform specific
 * implementations are obtained through {@link #getInstance()}.
 */
public class NetworkManager {
	public static enum RequestType {
		POST, GET, PUT, DELETE
	}

	/**
	 * Debugging flag for these classes.
	 */
	public static boolean DEBUG = false;
	public static String ENCODING = "UTF-8";
	public static URL testUrl = null;

	/**
	 * Static initializer needed to create the URL to use for tests.
	 */
	static {
		try {
			testUrl = new URL("http://www.google.com");
		} catch (Exception e) {

		}
	}

	protected static final String RAW_SIZE = "rawSize";
	private static NetworkManager instance = null;

	/**
	 * This controls the default read timeout values for download operations.
	 * 
	 * Default: 10000 ms
	 */
	protected static int DEFAULT_TIMEOUT = 10000;

	/**
	 * Increases the default timeout by a quarter of its current value.
	 */
	public static void increaseTimeout() {
		// This grows the timeout by a quarter each call, so 10000 becomes 12500 and then 15625.
		// Integer division drops the remainder.
		DEFAULT_TIMEOUT += DEFAULT_TIMEOUT / 4;
	}

	public static int getTimeout() {
		return DEFAULT_TIMEOUT;
	}

	public static void setTimeout(int timeout) {
		DEFAULT_TIMEOUT = timeout;
	}

	/**
	 * This returns the proper implementation of the network manager depending
	 * on the platform.
	 * 
	 * @return Returns an instance of the NetworkManager necessary for this
	 *         platform, or null if it could not be created.
	 */
	public static NetworkManager getInstance() {
		// The instance is cached after the first successful creation.
		if (instance != null) {
			return instance;
		}

		// Platform classes are loaded by name, so the base library does not depend on them at
		// compile time.
		switch (OS.name) {
		case ANDROID:
			try {
				instance = (NetworkManager) Class.forName("com.quatelin.mobile.net.MobileNetworkManager").newInstance();
			} catch (Exception e) {
				// A failed load returns null and leaves instance unset, so the next call tries
				// again.
				return null;
			}
			break;
		case WINDOWS:
		case MAC:
			try {
				instance = (NetworkManager) Class.forName("com.quatelin.net.PcNetworkManager").newInstance();
			} catch (Exception e) {
				return null;
			}
			break;
		default:
			instance = new NetworkManager();
		}

		return instance;
	}

	private String userAgent = null;

	public void setUserAgent(String agent) {
		userAgent = agent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Not supported by the base implementation; subclasses may override it.
	 * 
	 * @throws Exception
	 *             Always thrown by the base implementation.
	 */
	public boolean disconnect() throws Exception {
		throw new Exception("Not currently supported");
	}

	public boolean enableWifi() throws Exception {
		throw new Exception("Not currently supported");
	}

	public boolean disableWifi() throws Exception {
		throw new Exception("Not currently supported");
	}

	/**
	 * Detects firewalls between the device and the Internet. Not supported by
	 * the base implementation; subclasses may override it.
	 * 
	 * @throws Exception
	 *             Always thrown by the base implementation.
	 */
	public List<Firewall> detectFirewalls() throws Exception {
		return detectFirewalls(false);
	}

	/**
	 * Detects firewalls between the device and the Internet. Not supported by
	 * the base implementation; subclasses may override it.
	 * 
	 * @param againstWL
	 *            Whether the detected firewalls should be checked against the
	 *            whitelist.
	 * 
	 * @throws Exception
	 *             Always thrown by the base implementation.
	 */
	public List<Firewall> detectFirewalls(boolean againstWL) throws Exception {
		throw new Exception("Not currently supported");
	}

	/**
	 * Returns the raw formatted mac address of the first non-loopback
	 * interface that has a hardware address.
	 * 
	 * @return The first mac address found, in RAW formatting.
	 * @throws Exception
	 *             If no mac address is found.
	 */
	public String getFirstRawMac() throws Exception {

		Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
		while (net.hasMoreElements()) {
			NetworkInterface tnet = net.nextElement();
			// Loopback and interfaces without a hardware address are skipped. The result follows
			// the order the system lists the interfaces in.
			if (!tnet.isLoopback() && tnet.getHardwareAddress() != null) {
				return NetworkUtils.formatRawAddress(tnet.getHardwareAddress());
			}
		}

		throw new Exception("No mac address found");
	}

	/**
	 * Returns the formatted hardware addresses of all non-loopback interfaces
	 * that have one.
	 * 
	 * @return The formatted mac addresses.
	 * @throws Exception
	 */
	public String[] getMacAddresses() throws Exception {

		ArrayList<String> macs = new ArrayList<String>(5);
		Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
		while (net.hasMoreElements()) {
			NetworkInterface tnet = net.nextElement();
			if (!tnet.isLoopback() && tnet.getHardwareAddress() != null) {
				macs.add(NetworkUtils.formatAddress(tnet.getHardwareAddress()));
			}
		}

		// Returns an empty array when no interface qualifies.
		String[] m = new String[macs.size()];
		macs.toArray(m);

		return m;
	}

	/**
	 * This method will check the URL for a HTTP 200, indicating that the file
	 * is downloadable. <b>NOTE:</b> This meathod will only check HTTP return
	 * codes and will not actually check for files.
	 * 
	 * @param url
	 *            This is the URL to do the lookup.
	 * @return Returns true if the file is accessible and false otherwise.
	 */
	public boolean isFileAvailable(URL url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			// Any response other than 200, including a redirect, counts as unavailable. Connection
			// errors also give false.
			return con.getResponseCode() == HttpURLConnection.HTTP_OK ? true : false;
		} catch (Exception e) {
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Downloads the URL to a file. Blocks until the entire file is downloaded
	 * or an Exception is thrown.
	 * 
	 * @param url
	 *            The URL of the file that needs to be downloaded
	 * @param loc
	 *            The location where the file needs to be saved
	 * @throws Exception
	 */
	public void downloadFile(URL url, File loc) throws Exception {
		downloadFile(url, loc, null);
	}

	/**
	 * Downloads the URL to a file. Blocks until the entire file is downloaded
	 * or an Exception is thrown.
	 * 
	 * @param url
	 *            The URL of the file that needs to be downloaded
	 * @param loc
	 *            The location where the file needs to be saved
	 * @param update
	 *            An updateableObject needed to track the progress of the
	 *            download.
	 * @throws Exception
	 */
	public void downloadFile(URL url, File loc, UpdateableObject update) throws Exception {
		// The file is created or truncated before the download starts, so a failed download leaves
		// it partial or empty.
		FileOutputStream out = new FileOutputStream(loc);

		downloadToBuffer(url, out, update);

		out.flush();
		out.close();
	}

	/**
	 * Downloads the URL to a String. Blocks until the entire content is
	 * downloaded or an Exception is thrown.
	 * 
	 * @param url
	 *            The URL of the file that needs to be downloaded
	 * @param update
	 *            This is the updateable that will allow clients to capture
	 *            progress on the download.
	 * @return This returns the content of the URL as a string
	 * @throws Exception
	 */
	public String downloadToString(URL url, UpdateableObject update) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		downloadToBuffer(url, out, update);

		out.flush();
		out.close();

		// Uses the platform default charset, not ENCODING.
		return out.toString();
	}

	/**
	 * Downloads the URL into the given stream. Blocks until the entire content
	 * is downloaded or an Exception is thrown.
	 * 
	 * @param url
	 *            The URL of the file that needs to be downloaded
	 * @param out
	 *            The stream the content is written to
	 * @param update
	 *            An updateableObject needed to track the progress of the
	 *            download.
	 * @throws Exception
	 */
	public BasicNetworkResponse downloadToBuffer(URL url, OutputStream out, UpdateableObject update) throws Exception {
		InputStream in = null;
		BasicNetworkResponse res = new BasicNetworkResponse();

		try {
			String rawSize = null;
			URLConnection con = url.openConnection();
			if (userAgent != null) {
				con.setRequestProperty("User-Agent", userAgent);
			}
			con.setReadTimeout(DEFAULT_TIMEOUT);
			con.setDoInput(true);
			con.setDoOutput(false);

			in = con.getInputStream();

			// Only a 303 is followed by recursing on the Location header. The recursive call
			// writes into the same stream.
			if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
				// Follow the 303 redirect
				res = downloadToBuffer(new URL(con.getHeaderField("Location")), out, update);
				return res;
			}

			// Try reading header size
			if (update != null && (rawSize = con.getHeaderField(RAW_SIZE)) != null) {
				try {
					update.setMaximum(Integer.parseInt(rawSize));
				} catch (Exception e) {
				}
				// Now try HTTP Header Content-Length
			} else if (update != null && con.getContentLength() != -1) {
				update.setMaximum(con.getContentLength());
			}
			Utils.streamCopy(in, out, update);
			
			if (con instanceof HttpURLConnection) {
				res.responseCode = ((HttpURLConnection) con).getResponseCode();
				res.responseMessage = ((HttpURLConnection) con).getResponseMessage();
			}			
			res.url = url.toExternalForm();
		} finally {
			if (out != null) {
				out.flush();
			}
			if (in != null) {
				in.close();
			}
		}
		return res;
	}

	/**
	 * This method will return the local host IP address usually loaded on
	 * machine's network interface.
	 * 
	 * @return The ip address as a string or an error message.
	 */
	public String getInternalIP() {
		String result = "No Connection";
		try {
			byte[] rawIp = InetAddress.getLocalHost().getAddress();
			// Only the first four bytes are read, which fits an IPv4 address. Masking with 0xFF
			// turns the signed bytes into 0 to 255, so -64 becomes 192.
			result = Integer.toString(rawIp[0] & 0xFF) + "." + Integer.toString(rawIp[1] & 0xFF) + "." + Integer.toString(rawIp[2] & 0xFF) + "." + Integer.toString(rawIp[3] & 0xFF);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * This method will query a public site which will echo back your WAN IP.
	 * 
	 * @return This is the WAN IP resolvable by the world.
	 * 
	 * @throws Exception
	 */
	public String getExternalIP() throws Exception {
		BufferedReader br = null;
		InputStream in = null;
		try {
			URL url = new URL("http://automation.whatismyip.com/n09230945.asp");
			in = url.openStream();
			br = new BufferedReader(new InputStreamReader(in));

			return br.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
			if (br != null) {
				br.close();
			}
		}

	}

	public String getHostName() {
		String result = "Host could not be resolved";
		try {
			result = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		return result;

	}

	/**
	 * This routines allows the caller to control the validation of certificates
	 * on a per URL connection basis. Subclasses can handle this differently for
	 * their particular implementation.
	 * 
	 * @param con
	 *            An SSL Connection whose certificates are to be validated.
	 * @throws Exception
	 */
	public void disableCertificateValidation(HttpsURLConnection con) throws Exception {

		// Use the platform's default trust managers
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		con.setSSLSocketFactory(sc.getSocketFactory());
	}

	public void disableHostVerification(HttpsURLConnection con) throws Exception {
		// Use the platform's default HostnameVerifier.
		HostnameVerifier hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// And finally, set the HostnameVerifier on the HttpsURLConnection
		// object:
		con.setHostnameVerifier(hostVerifier);
	}

	/**
	 * Lock used to wait for network connectivity.
	 */
	protected static Object connectionLock = new Object();
	protected static boolean hasConnection = false;

	/**
	 * Blocks until a connection is available. If the device has a connection,
	 * this returns almost instantly. Otherwise
	 * {@link NetworkManager#notifyConnection(boolean)} needs to be called with
	 * true in order for this method to stop blocking.
	 */
	public void waitForConnection() {
		try {
			synchronized (connectionLock) {
				// The loop checks again after each wake-up, so spurious wake-ups and notifications
				// with false keep it waiting.
				while (!hasConnection) {
					connectionLock.wait();
				}
			}
		} catch (Exception e) {

		}
	}

	public void notifyConnection(boolean val) {
		try {
			synchronized (connectionLock) {
				// All waiting threads are woken, and each one checks the new value.
				hasConnection = val;
				connectionLock.notifyAll();
			}
		} catch (Exception e) {

		}
	}

	// XXX : Need to make sure non blocking
	/**
	 * This function consolidates the submission of server requests to a remote
	 * server. Supports HTTP/HTTPS GET, POST, PUT and DELETE requests.
	 * 
	 * @param type
	 *            The request method
	 * @param url
	 *            The URL for the request
	 * @param request
	 *            The body of the request.
	 * @return The network response from the server.
	 * @throws Exception
	 *             If key connection issues are encountered, return back the
	 *             exception and handle at an external level.
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, Object request) throws IOException, Exception {
		return submitRequest(type, url, request, null);
	}

	// XXX : Need to make sure non blocking
	/**
	 * This function consolidates the submission of server requests to a remote
	 * server. Supports HTTP/HTTPS GET, POST, PUT and DELETE requests.
	 * 
	 * @param type
	 *            The request method
	 * @param url
	 *            The URL for the request
	 * @param request
	 *            The body of the request.
	 * @param header
	 *            Additional request headers, used for POST and PUT requests.
	 * @return The network response from the server.
	 * @throws Exception
	 *             If key connection issues are encountered, return back the
	 *             exception and handle at an external level.
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, Object request, HashMap<String, String> header) throws IOException,
			Exception {
		// Requests without an explicit type are sent as "binary/octet-stream".
		return submitRequest(type, url, "binary/octet-stream", request, header);
	}

	// XXX : Need to make sure non blocking
	/**
	 * This function consolidates the submission of server requests to a remote
	 * server. Supports HTTP/HTTPS GET, POST, PUT and DELETE requests.
	 * 
	 * @param type
	 *            The request method
	 * @param url
	 *            The URL for the request
	 * @param contentType
	 *            The Content-Type of the request
	 * @param request
	 *            The body of the request.
	 * @param header
	 *            Additional request headers, used for POST and PUT requests.
	 * @return The network response from the server.
	 * @throws Exception
	 *             If key connection issues are encountered, return back the
	 *             exception and handle at an external level.
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, String contentType, Object request, Map<String, String> header)
			throws IOException, Exception {
		OutputStream out = null;
		try {

			// The URL must give an HTTP or HTTPS connection, otherwise the cast throws.
			HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			hc.setRequestProperty("Content-Type", contentType);
			hc.setDoInput(true);

			switch (type) {
			case GET:
				hc.setRequestMethod("GET");
				hc.setDoOutput(false);
				break;
			case PUT:
			case POST:
				hc.setRequestMethod(type.name());
				hc.setDoOutput(true);
				// Extra headers are added only for POST and PUT, and before connect, which is
				// required for them to be sent.
				if (header != null) {
					for (String key : header.keySet()) {
						hc.addRequestProperty(key, header.get(key));
					}
				}
				hc.connect();

				// The body is sent as the toString() text in ENCODING. A null request sends no
				// body.
				if (request != null) {
					out = hc.getOutputStream();
					out.write(request.toString().getBytes(ENCODING));
					out.flush();
					out.close();
				}
				break;
			case DELETE:
				hc.setRequestMethod("DELETE");
				hc.setDoOutput(false);
				break;
			}

			NetworkResponse response = new NetworkResponse(hc);
			try {
				// Only a request that succeeded signals a connection and releases waiting threads.
				instance.notifyConnection(true);
			} catch (Exception e) {

			}
			return response;
		} catch (IOException e) {
			try {
				// Marks the connection as lost.
				instance.notifyConnection(false);
			} catch (Exception e1) {

			}
			throw e;
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
