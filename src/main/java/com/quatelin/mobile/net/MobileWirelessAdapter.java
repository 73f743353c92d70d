package com.quatelin.mobile.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.application.AndroidApplicationException;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.WirelessAdapter;
import com.quatelin.net.WirelessNetwork;

import java.util.List;
import java.util.Vector;

/**
 * MobileWirelessAdapter represents a wireless adapter on the mobile device.
 * </p>
 */
public class MobileWirelessAdapter
	extends WirelessAdapter
{
	private static int SCAN_TIMEOUT = 15000;
	private static int SCAN_ATTEMPT_DELAY = 2000;
	private static int SCAN_ATTEMPTS = 5;

	private static IntentFilter internalIntentFilter = new IntentFilter()
	{
		{
			addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		}
	};

	private Object scanMonitor = new Object();
	private InternalReceiver internalReceiver = new InternalReceiver();
	private boolean scanDone = false;

	/**
	 * Constructs a MobileWirelessAdapter with the given GUID and description.
	 * @param guid the unique identifier for this wireless adapter.
	 * @param description the human readable description of the wireless adapter.
	 */
	public MobileWirelessAdapter(String guid, String description)
	{
		super(guid, description, AdapterState.CONNECTED);
	}

	public static int getScanTimeout()
	{
		return SCAN_TIMEOUT;
	}
	
	public static void setScanTimeout(int timeout)
	{
		SCAN_TIMEOUT = timeout;
	}
	
	/**
	 * Retrieves the list of available wireless networks for the adapter.
	 * <p>
	 * This list contains wireless networks information obtained during Wireless
	 * Scans, which can occur automatically when the OS detects an access point
	 * or when requested manually.
	 * 
	 * @return the list of available wireless networks
	 * @throws AndroidApplicationException if a Context object cannot be found.
	 */
	public Vector<WirelessNetwork> getAvailableNetworks()
		throws WifiDisabledException, AndroidApplicationException, Exception
	{
		Vector<WirelessNetwork> networks = new Vector<WirelessNetwork>();
		boolean disableWifi = false;
		Context context = AndroidApplication.getContext();
		if(context == null)
			throw new AndroidApplicationException();
		
        // The wifi lock keeps other callers from disabling wifi while the scan runs; it is
        // released in finally.
        MobileNetworkManager.registerWifiLock();
		try
		{
			context.registerReceiver(internalReceiver, internalIntentFilter);
			// Wifi switched on here is switched off again in finally, returning the device to its
			// earlier state.
			if(!MobileNetworkManager.wifiManager.isWifiEnabled())
			{
				disableWifi = true;
				NetworkManager.getInstance().enableWifi();
			}

			Log.i("INFO", "Requesting wifi manager to scan for networks");
			scanDone = false;
			boolean started = false;
			// Up to SCAN_ATTEMPTS tries with SCAN_ATTEMPT_DELAY between them: 5 tries 2000 ms
			// apart wait at most about 8 seconds before giving up.
			for(int i = 0; i < SCAN_ATTEMPTS; ++i)
			{
				started = MobileNetworkManager.wifiManager.startScan();
				if(started)
					break;
				
				try
				{
					Thread.sleep(SCAN_ATTEMPT_DELAY);
				}
				catch(Exception ex)
				{
				}
			}

			if(!started)
			{
				Log.w("WARNING", "Wifi manager failed to scan for networks");
				scanDone = true;
			}

			// scanDone may already be true if the results broadcast arrived before this check,
			// which avoids waiting the full SCAN_TIMEOUT for a notify that already happened.
			if(!scanDone)
			{
				synchronized(scanMonitor)
				{
					try
					{
						scanMonitor.wait(SCAN_TIMEOUT);
					}
					catch(Exception e)
					{
					}
				}
			}

			// Results are read even after a timeout or failed start, returning whatever the wifi
			// manager last held.
			List<ScanResult> results = MobileNetworkManager.wifiManager.getScanResults();
			if(results != null)
			{
				Log.i("INFO", "Found " + results.size() + " wireless network(s)");
				for(ScanResult result : results)
				{
					// Empty capabilities are an open network, as in the open-network list.
					networks.add(new WirelessNetwork(result.BSSID, result.SSID,
							WirelessNetwork.dbmToPercent(result.level), true,
							(result.capabilities != null && result.capabilities.length() > 0)));
				}
			}

			return networks;
		}
		finally
		{
            MobileNetworkManager.removeWifiLock();
			if(disableWifi)
				NetworkManager.getInstance().disableWifi();
			context.unregisterReceiver(internalReceiver);
		}
	}

	/**
	 * The Broadcast Receiver for intents sent by the OS regarding the result of a wireless scan.
	 * @see BroadcastReceiver
	 */
	private class InternalReceiver
		extends BroadcastReceiver
	{

		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// The flag is set before notifying so a scan that finishes before the wait begins
				// is not lost.
				scanDone = true;
				synchronized(scanMonitor)
				{
					scanMonitor.notifyAll();
				}
			}
		}
	}
}
