/*
 * Supplies the Android SystemHardware. Its wireless adapter list is built on the first call and
 * cached, and holds one built-in adapter. The network manager comes from the NetworkManager
 * singleton.
 */
package com.quatelin.mobile.os;

import com.quatelin.mobile.net.MobileWirelessAdapter;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.WirelessAdapter;
import com.quatelin.os.SystemHardware;

import java.util.Vector;

public class AndroidSystemHardware implements SystemHardware {

	private Vector<WirelessAdapter> wirelessAdapters = null;

	/* (non-Javadoc)
	 * @see com.quatelin.os.SystemHardware#getWirelessAdapters()
	 */
	@Override
	public Vector<WirelessAdapter> getWirelessAdapters() throws Exception {
		
		// Every later call returns this same Vector, so changes a caller makes to it are seen by
		// all later callers.
		if(wirelessAdapters != null) {
			return wirelessAdapters;
		}

		wirelessAdapters = new Vector<WirelessAdapter>();
		WirelessAdapter builtInWifi = new MobileWirelessAdapter("-INTERNAL-", "Built in wireless adapter");
		wirelessAdapters.add(builtInWifi);
		
		return wirelessAdapters;
	}

	/* (non-Javadoc)
	 * @see com.quatelin.os.SystemHardware#getNetworkManager()
	 */
	@Override
	public NetworkManager getNetworkManager() {
		return NetworkManager.getInstance();
	}
}
