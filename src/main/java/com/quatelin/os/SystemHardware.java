package com.quatelin.os;

import com.quatelin.net.NetworkManager;
import com.quatelin.net.WirelessAdapter;

import java.util.Vector;

/**
 * Root hardware interface for various OS environments. This object furnishes
 * <code>NetworkManager</code> objects for the given OS.
 */
public interface SystemHardware {
	/**
	 * Retrieve the system's wireless adapters.
	 * 
	 * @return all wireless adapters
	 * 
	 * @throws Exception
	 *             if there is a problem with retrieving the list of adapters
	 */
	public Vector<WirelessAdapter> getWirelessAdapters() throws Exception;

	/**
	 * Get the current NetworkManager object that is configured for this OS
	 * environment.
	 * 
	 * @return the NetworkManager for this OS environment
	 */
	public NetworkManager getNetworkManager();

}// PUBLIC INTERFACE SystemHardware
