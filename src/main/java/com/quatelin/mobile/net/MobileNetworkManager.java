package com.quatelin.mobile.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.NetworkResponse;
import com.quatelin.net.NetworkUtils;
import com.quatelin.utils.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * MobileNetworkManager provides a set of methods to perform networking
 * operations including private IP address retrieval, public IP retrieval, WiFi
 * enabling and disabling, and making HTTP requests.
 * </p>
 * This class uses {@link org.apache.http.client.HttpClient} for making
 * connections. The HttpClient is maintained throughout the application.
 */
public class MobileNetworkManager
	extends NetworkManager
{
	public static final int NO_CONNECTION = -1;
	public static WifiManager wifiManager = null;
	public static ConnectivityManager connectivityManager = null;
	
	private static int wifiLocks = 0;
	private static int connectionLocks = 0;

	private static ProgressDialog autoConnectProgress = null;

	// Timeout in milliseconds for waiting on wifi, connection and scan state changes
	private static int STATE_TIMEOUT = 15000;

	private static HttpClient client = new DefaultHttpClient();

	private static Object stateMonitor = new Object();
	private static Object connectionMonitor = new Object();
	private static Object scanMonitor = new Object();

	private static IntentFilter internalIntentFilter = new IntentFilter()
	{
		{
			addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
	};

	private static IntentFilter scanFilter = new IntentFilter()
	{
		{
			addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		}
	};

	/**
	 * Obtains the wifi and connectivity system services.
	 */
	static
	{
		// Each service is fetched separately so one failure leaves the other usable; a failure
		// leaves the field null.
		try
		{
			wifiManager = (WifiManager)AndroidApplication.getContext().getSystemService(
					Context.WIFI_SERVICE);
		}
		catch(Exception e)
		{
			Debug.log("INFO", "Could not obtain the wifiManager, do we have permission to do so?", e);
		}

		try
		{
			connectivityManager = (ConnectivityManager)AndroidApplication.getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);			
		}
		catch(Exception e)
		{
			Debug.log("INFO", "Could not obtain the connectivityManager, do we have permission to do so?", e);
		}
	}

	/**
	 * Registers a wifi lock to prevent wifi from being disabled (unless forced).
	 */
	public static void registerWifiLock()
	{
		++wifiLocks;
	}

	/**
	 * Removes a previously placed wifi lock.
	 */
	public static void removeWifiLock()
	{
		// Never goes below zero, so an extra remove is ignored.
		if(wifiLocks > 0)
			--wifiLocks;
	}

	/**
	 * Registers a connection lock to prevent wifi from being disabled and
	 * disconnection from occurring.
	 */
	public static void registerConnectionLock()
	{
		++connectionLocks;
	}

	/**
	 * Removes a previously placed connection lock.
	 */
	public static void removeConnectionLock()
	{
		if(connectionLocks > 0)
			--connectionLocks;
	}

	/**
	 * Disconnects from the active network connection, if any.
	 * 
	 * @return <code>true</code> if a disconnect occurred.
	 * @throws Exception
	 *             if disconnection fails.
	 */
	public boolean disconnect()
		throws Exception
	{
		boolean disconnected = false;
		// Either kind of lock blocks a disconnect.
		if(connectionLocks > 0)
			Log.i("INFO", "Disconnect denied, " + connectionLocks + " connection locks remain");
		else if(wifiLocks > 0)
			Log.i("INFO", "Disconnect denied, " + wifiLocks + " wifi locks remain");
		else
			disconnected = wifiManager.disconnect();

		return disconnected;
	}

	/**
	 * Determines whether Wifi is connected.
	 * 
	 * @return <code>true</code> if Wifi is connected.
	 */
	public boolean isWifiConnected()
	{
		ConnectivityManager conMan = (ConnectivityManager)AndroidApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts CONNECTING as connected, unlike hasActiveNetworkConnection which needs a
		// completed connection.
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		return wifi == NetworkInfo.State.CONNECTED || wifi == State.CONNECTING;
	}

	/**
	 * Enables wifi on the device.
	 * 
	 * @return <code>true</code> if wifi has been enabled
	 */
	public boolean enableWifi()
	{
		boolean result = true;
		Log.i("INFO", "Enabling wifi");
		BroadcastReceiver receiver = new InternalReceiver();
		AndroidApplication.getContext().registerReceiver(receiver, internalIntentFilter);
		try
		{
			if(!wifiManager.setWifiEnabled(true))
				return false;
			else
			{
				synchronized(stateMonitor)
				{
					// The wait is skipped when wifi is already in a settled state, since no
					// further state broadcast would come to wake it. The receiver is registered
					// before the toggle so the broadcast is not missed.
					if(!(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED))
					{
						try
						{
							// Waits at most STATE_TIMEOUT; the outcome is read from isWifiEnabled
							// in finally, not from whether a notify arrived.
							stateMonitor.wait(STATE_TIMEOUT);
						}
						catch(Exception e)
						{
						}
					}

				}
			}
		}
		finally
		{
			// The finally always reports the actual wifi state and unregisters the receiver,
			// including when setWifiEnabled is refused.
			result = wifiManager.isWifiEnabled();
			if(result)
				Log.i("INFO", "Wifi enabled");
			else
				Log.i("INFO", "Could not enable wifi");
			AndroidApplication.getContext().unregisterReceiver(receiver);
		}

		return result;
	}

	/**
	 * Disables wifi on the device.
	 * 
	 * @return <code>true</code> if wifi has been disabled.
	 */
	public boolean disableWifi()
	{
		return disableWifi(false);
	}

	/**
	 * Disables wifi on the device.
	 * 
	 * @param force
	 *            the force switch will disable Wifi even if wifi or
	 *            connection locks remain.
	 * @return <code>true</code> if wifi has been disabled.
	 */
	public boolean disableWifi(boolean force)
	{
		boolean result = true;
		// Connection locks are checked before wifi locks, so the log names connection locks when
		// both are held; force skips both checks.
		if(!force)
		{
			if(connectionLocks > 0)
			{
				Log.i("INFO", "Disable wifi denied, " + connectionLocks
						+ " connection locks remain");
				return false;
			}
			else if(wifiLocks > 0)
			{
				Log.i("INFO", "Disable wifi denied, " + wifiLocks + " wifi locks remain");
				return false;
			}
		}
		Log.i("INFO", "Disabling wifi");
		BroadcastReceiver receiver = new InternalReceiver();
		AndroidApplication.getContext().registerReceiver(receiver, internalIntentFilter);
		try
		{
			if(!wifiManager.setWifiEnabled(false))
				return false;
			else
			{
				synchronized(stateMonitor)
				{
					if(!(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED))
					{
						try
						{
							stateMonitor.wait(STATE_TIMEOUT);
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		finally
		{
			result = !wifiManager.isWifiEnabled();
			if(result)
				Log.i("INFO", "Wifi disabled");
			else
				Log.i("INFO", "Could not disable wifi");
			AndroidApplication.getContext().unregisterReceiver(receiver);
		}

		return result;
	}

	/**
	 * Retrieves the device internal (non-routable) IP address.
	 * 
	 * @return the device internal (non-routable) IP address.
	 */
	public String getInternalIP()
	{
		String ip;
		try
		{
			// Errors are returned as a string starting with "ERROR: " instead of being thrown.
			ip = NetworkUtils.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
		}
		catch(Exception e)
		{
			ip = "ERROR: " + e.getMessage();
		}
		return ip;
	}

    public String getExternalIP()
        throws Exception
    {

        BufferedReader br = null;
        InputStream in = null;
        try
        {
            URL url = new URL("http://automation.whatismyip.com/n09230945.asp");
            in = url.openStream();
            br = new BufferedReader(new InputStreamReader(in));
            return br.readLine();
        }
        finally
        {
            if ( in != null )
                in.close();
            if ( br != null )
                br.close();
        }
    }

	/**
	 * Submits a request to a URL using the given request type.
	 * 
	 * @param type
	 *            the request type. Can be either POST, GET
	 * @param url
	 *            the URL to request the request against
	 * @param request
	 *            the data to submit
	 * @return A {@link NetworkResponse} object, which contains the
	 *         response code, message, and a {@link java.io.InputStream}
	 *         containing the data from the response.
	 * @throws Exception
	 *             if an error occurs.
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, Object request)
		throws IOException, Exception
	{
		return submitRequest(type, url, request, null);
	}

	/**
	 * Submits a request to a URL using the given request type.
	 * 
	 * @param type
	 *            the request type. Can be either POST, GET
	 * @param url
	 *            the URL to request the request against
	 * @param request
	 *            the data to submit
	 * @param header
	 *            the header to add to the request.
	 * @return A {@link NetworkResponse} object, which contains the
	 *         response code, message, and a {@link java.io.InputStream}
	 *         containing the data from the response.
	 * @throws Exception
	 *             if an error occurs.
	 */
	public NetworkResponse submitRequest(RequestType type, URL url, Object request,
			HashMap<String, String> header)
		throws IOException, Exception
	{
		HttpUriRequest myRequest = null;
		try
		{
			// Any other request type leaves myRequest null, which fails at the execute call.
			switch(type)
			{
				case POST:
					myRequest = new HttpPost(url.toURI());
					((HttpPost)myRequest).setEntity(new ByteArrayEntity(request.toString().getBytes(
							ENCODING)));
					break;
				case GET:
					myRequest = new HttpGet(url.toURI());
					break;
			}

			if(header != null)
			{
				for(String key : header.keySet())
					myRequest.addHeader(key, header.get(key));
			}

			HttpResponse response = client.execute(myRequest);
			// A reply without a body (204 No Content) has no entity; it is read as an empty body.
			if(response.getEntity() == null)
				response.setEntity(new ByteArrayEntity(new byte[0]));

			StatusLine statusLine = response.getStatusLine();
			NetworkResponse networkResponse = new NetworkResponse(statusLine.getStatusCode(),
					statusLine.getReasonPhrase(), response.getEntity().getContent());

			// The body is buffered into the response before the entity is consumed, since
			// consuming releases the connection and its stream.
			if(networkResponse.bufferStream())
			{
			}
			response.getEntity().consumeContent();
			return networkResponse;
		}
		catch(Exception e)
		{
			// Aborting on failure releases the connection held by the shared client.
			if(myRequest != null)
				myRequest.abort();
			throw e;
		}
	}

	public boolean connectToBestNetwork()
		throws Exception
	{
		// Returns early so an existing connection is never disturbed; the receiver is only
		// registered when work is needed.
		if(hasActiveNetworkConnection() != NO_CONNECTION)
			return true;

		boolean result = false;

		BroadcastReceiver receiver = new InternalReceiver();
		AndroidApplication.getContext().registerReceiver(receiver, internalIntentFilter);
		try
		{
			if(!wifiManager.isWifiEnabled())
				enableWifi();

			waitForNetworkStabilization();

			if(hasActiveNetworkConnection() == NO_CONNECTION)
			{
				List<WifiConfiguration> bestConfiguredNetworks = getBestConfiguredNetworkList();
				List<ScanResult> bestOpenNetworks = getBestOpenNetworkList();

				// Search through the open networks and eliminate it from the
				// list if the network is already in the configured list
				ScanResult configuredOpenNetwork;
				// Open networks whose BSSID matches a configured entry are dropped so the same
				// access point is not tried twice, once as configured and once as a new open
				// network.
				for(WifiConfiguration configuration : bestConfiguredNetworks)
				{
					configuredOpenNetwork = CollectionUtils.fieldContains(bestOpenNetworks,
							"BSSID", configuration.BSSID, 0);
					if(configuredOpenNetwork != null)
						bestOpenNetworks.remove(configuredOpenNetwork);
				}

				for(WifiConfiguration network : bestConfiguredNetworks)
				{
					try
					{
						Log.i("INFO", "Attempting to connect to " + network.SSID);
						if(!wifiManager.enableNetwork(network.networkId, true))
							throw new Exception();

						waitForNetworkStabilization();

						if(hasActiveNetworkConnection() != NO_CONNECTION)
						{
							Log.i("INFO", network.SSID + " connected");
							return true;
						}
						else
							Log.i("INFO", network.SSID + " connected but cannot communicate");
					}
					catch(Exception e)
					{
						Log.i("INFO", "Could not connect to " + network.SSID, e);
					}
				}

				// Create open networks
				for(ScanResult network : bestOpenNetworks)
				{
					WifiConfiguration config = new WifiConfiguration();
					// The SSID must be quoted for the wifi manager to treat it as a plain text
					// name.
					config.SSID = "\"" + network.SSID + "\"";
					config.BSSID = network.BSSID;
					config.status = WifiConfiguration.Status.ENABLED;
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					// addNetwork returns -1 on failure; that case is turned into an exception
					// below and skips the cleanup step.
					config.networkId = wifiManager.addNetwork(config);

					try
					{
						if(config.networkId == -1)
							throw new Exception("Failed to get network id for newly added network");

						Log.i("INFO", "Attempting to connect to " + config.SSID);
						if(!wifiManager.enableNetwork(config.networkId, true))
							throw new Exception();

						waitForNetworkStabilization();

						if(hasActiveNetworkConnection() != NO_CONNECTION)
						{
							Log.i("INFO", config.SSID + " connected");
							return true;
						}
						else
							Log.i("INFO", config.SSID + " connected but cannot communicate");
					}
					catch(Exception e)
					{
						Log.i("INFO", "Could not connect to " + config.SSID, e);
					}

					// A temporary open configuration is disabled and removed after a failed
					// attempt so tried networks do not pile up in the device list; a successful
					// one returns above and is kept.
					if(config.networkId != -1)
					{
						try
						{
							Log.i("INFO", "Removing open network from network list");
							wifiManager.disableNetwork(config.networkId);
							wifiManager.removeNetwork(config.networkId);
						}
						catch(Exception e)
						{
							Log.w("WARNING", "Could not disable or remove attempted open network");
						}
					}
				}
			}
			else
				result = true;
		}
		finally
		{
			AndroidApplication.getContext().unregisterReceiver(receiver);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<WifiConfiguration> getBestConfiguredNetworkList()
		throws Exception

	{
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		List<ScanResult> availableNetworks = waitForScanResults();

		Vector<Integer> correspondingSignalList = new Vector<Integer>();
		Vector<WifiConfiguration> bestNetworkList = new Vector<WifiConfiguration>();


		if(availableNetworks != null && !availableNetworks.isEmpty())
		{
			WifiConfiguration config;
			for(ScanResult scan : availableNetworks)
			{
				boolean addedToList = false;

				// With no BSSID the match falls back to the quoted SSID, since configured networks
				// store SSIDs wrapped in double quotes.
				if(scan.BSSID == null || scan.BSSID.length() == 0)
					config = CollectionUtils.fieldContains(configuredNetworks, "SSID", "\""
							+ scan.SSID + "\"", 0);
				else
				{
					config = CollectionUtils.fieldContains(configuredNetworks, "BSSID", scan.BSSID,
							0);

					// A BSSID miss still tries the SSID, so a configured network seen through a
					// different access point is matched.
					if(config == null)
					{
						config = CollectionUtils.fieldContains(configuredNetworks, "SSID", "\""
								+ scan.SSID + "\"", 0);
					}
				}

				if(config != null)
				{
					// The first match seeds both lists; the two vectors must always grow together
					// so index i in one pairs with index i in the other.
					if(bestNetworkList.size() == 0)
					{
						bestNetworkList.add(config);
						correspondingSignalList.add(scan.level);
						continue;
					}
					int size = correspondingSignalList.size();
					// Strongest first; strict greater-than means equal levels keep scan order, the
					// later one going after earlier equals.
					for(int i = 0; i < size; ++i)
					{
						if(scan.level > correspondingSignalList.get(i))
						{
							addedToList = true;
							bestNetworkList.add(i, config);
							correspondingSignalList.add(i, scan.level);
							break;
						}
					}

					// Signal level not above any in the list, add to end
					if(!addedToList)
					{
						bestNetworkList.add(config);
						correspondingSignalList.add(scan.level);
					}
				}
			}
		}

		return bestNetworkList;
	}

	public List<ScanResult> getBestOpenNetworkList()
		throws Exception
	{
		List<ScanResult> availableNetworks = waitForScanResults();
		Vector<ScanResult> bestNetworkList = new Vector<ScanResult>();

		if(availableNetworks != null && !availableNetworks.isEmpty())
		{

			boolean addedToList;
			for(ScanResult network : availableNetworks)
			{
				// Capability of empty string is an open network
				if(network.capabilities == null || network.capabilities.length() <= 0)
				{
					addedToList = false;
					if(bestNetworkList.size() == 0)
					{
						bestNetworkList.add(network);
						continue;
					}

					int size = bestNetworkList.size();
					for(int i = 0; i < size; ++i)
					{
						// Same ordering rule as the configured list: higher level goes first, ties
						// keep scan order.
						if(network.level > bestNetworkList.get(i).level)
						{
							addedToList = true;
							bestNetworkList.add(i, network);
							break;
						}
					}

					// Signal level not above any in the list, add to end
					if(!addedToList)
						bestNetworkList.add(network);
				}
			}
		}
		return bestNetworkList;
	}

	/**
	 * Determines if a network connection is active.
	 * <p>
	 * This checks that the reported get connected network is connected. The
	 * network type is returned or {@link MobileNetworkManager#NO_CONNECTION} is
	 * returned if there is no connection or there is an error.
	 * 
	 * @return the network type or {@link MobileNetworkManager#NO_CONNECTION}
	 * @see ConnectivityManager
	 */
	public int hasActiveNetworkConnection()
	{
		// Returns the ConnectivityManager type constant of the active network, or NO_CONNECTION
		// when there is none.
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if(network == null || !network.isConnected())
			return NO_CONNECTION;
		else
			return network.getType();
	}

	public synchronized void showEnableWifiDialog(final Context context, String message,
			String enableOnlyButton, String enableAndConnectButton, String doNothingButton,
			final String enablingTitle, final String enablingWifiBody,
			final String enablingConnectionBody, final DialogResponseListener listener)
	{

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, final int which)
			{

				// Start the enabling in a separate thread, to keep the GUI
				// responsive
				new Thread()
				{
					@Override
					public void run()
					{
						Exception e = null;
						switch(which)
						{
							// BUTTON3 is the neutral button set below, BUTTON1 the positive and
							// BUTTON2 the negative.
							case DialogInterface.BUTTON3:// enableAndConnect
								try
								{
									// The progress dialog is shown only for an Activity context,
									// since it must be created on the UI thread.
									if(context instanceof Activity)
									{
										((Activity)context).runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												autoConnectProgress = ProgressDialog.show(context,
														enablingTitle, enablingConnectionBody, true);
											}
										});
									}

									MobileNetworkManager.this.connectToBestNetwork();

								}
								catch(Exception ex)
								{
									Log.w("WARNING", ex);
									e = ex;
								}
								break;
							case DialogInterface.BUTTON1:// enableOnly
								BroadcastReceiver receiver = new InternalReceiver();
								try
								{
									if(context instanceof Activity)
									{
										((Activity)context).runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												autoConnectProgress = ProgressDialog.show(context,
														enablingTitle, enablingWifiBody, true);
											}
										});
									}

									AndroidApplication.getContext().registerReceiver(receiver,
											internalIntentFilter);
									MobileNetworkManager.this.enableWifi();
									MobileNetworkManager.this.waitForNetworkStabilization();

								}
								catch(Exception ex)
								{
									Log.w("WARNING", ex);
									e = ex;
								}
								AndroidApplication.getContext().unregisterReceiver(receiver);
								break;
							case DialogInterface.BUTTON2:// doNothing
								break;
						}
						// Runs after every choice so a shown progress dialog is always closed. It
						// is posted to the UI thread after the show above, so it finds the dialog
						// even when this work ends before the show has run.
						if(context instanceof Activity)
						{
							((Activity)context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(autoConnectProgress != null)
									{
										autoConnectProgress.dismiss();
										autoConnectProgress = null;
									}
								}
							});
						}
						listener.onDialogResponse(which, e);
					}

				}.start();
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling reports BUTTON_NEGATIVE with no exception, the same as choosing to do
				// nothing.
				listener.onDialogResponse(DialogInterface.BUTTON_NEGATIVE, null);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if(enableAndConnectButton != null)
			builder.setNeutralButton(enableAndConnectButton, dialogClickListener);
		if(enableOnlyButton != null)
			builder.setPositiveButton(enableOnlyButton, dialogClickListener);
		// The negative button is always added; the other two only when their label is not null.
		builder.setNegativeButton(doNothingButton, dialogClickListener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();

	}

	/**
	 * Returns the wifi manager's scan results. If none are available, wifi is
	 * cycled, a scan is started and the results are awaited for up to
	 * STATE_TIMEOUT milliseconds.
	 * 
	 * @return the scan results if they were retrieved, <code>null</code>
	 *         otherwise
	 */
	public List<ScanResult> waitForScanResults()
	{
		List<ScanResult> results = wifiManager.getScanResults();
		// A null or empty list triggers a rescan. Can still return null or an empty list if the
		// scan cannot start or produces nothing.
		if(results == null || results.isEmpty())
		{
			BroadcastReceiver receiver = new InternalReceiver();
			AndroidApplication.getContext().registerReceiver(receiver, scanFilter);
			try
			{
				try
				{
					// Workaround for an Android bug that prevents the wifi
					// manager from correctly determining if wifi is enabled.
					// Cycling wifi puts the manager in the correct state.
					Log.d("DEBUG", "Performing Android bug workaround for scanning networks...");
					// Forced so that held locks cannot block the wifi cycle.
					disableWifi(true);
					enableWifi();
					waitForNetworkStabilization();
				}
				catch(Exception e)
				{
				}

				// When the scan cannot be started the null results are returned without waiting.
				if(!wifiManager.startScan())
					return results;

				synchronized(scanMonitor)
				{
					try
					{
						scanMonitor.wait(STATE_TIMEOUT);
					}
					catch(Exception e)
					{
					}
				}

				results = wifiManager.getScanResults();
			}
			finally
			{
				AndroidApplication.getContext().unregisterReceiver(receiver);
			}
		}

		return results;
	}

	/**
	 * Waits for the current network connection to stabilize to CONNECTED or
	 * DISCONNECTED.
	 */
	private void waitForNetworkStabilization()
	{
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// A null active network counts as not yet stable and waits up to STATE_TIMEOUT.
		if(info != null
				&& (info.getState() == State.CONNECTED || info.getState() == State.DISCONNECTED))
			return;

		Log.i("INFO", "Waiting for network stabilization...");
		synchronized(connectionMonitor)
		{
			try
			{
				connectionMonitor.wait(STATE_TIMEOUT);
			}
			catch(Exception e)
			{
			}
		}
		Log.i("INFO", "Network stabilized");
	}

	private static class InternalReceiver
		extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				synchronized(stateMonitor)
				{
					stateMonitor.notifyAll();
				}
			}
			else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// A missing network info also wakes waiters, so a waiter is not held for the full
				// timeout on an intent without that extra.
				if(info == null
						|| (info.getState() == State.CONNECTED || info.getState() == State.DISCONNECTED))
				{
					synchronized(connectionMonitor)
					{
						connectionMonitor.notifyAll();
					}
				}
			}
			else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				synchronized(scanMonitor)
				{
					scanMonitor.notifyAll();
				}
			}
		}
	}
}
