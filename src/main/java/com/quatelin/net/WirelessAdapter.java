package com.quatelin.net;

import java.util.Vector;

/**
 * A wireless network adapter
 */
public class WirelessAdapter {
	
	/**
	 * Numeric values are fixed per constant and returned by getValue, so the declaration order
	 * must not be relied on in their place.
	 */
	public enum AdapterState {
			// Indicates that the interface is not ready.
			NOT_READY(0),
			// Indicates that the interface is connected to a wireless LAN.
			CONNECTED(1),
			// Indicates that a Wireless LAN interface is formed as an Ad Hoc network.
			AD_HOC_NETWORK_FORMED(2),
			DISCONNECTING(3),
			DISCONNECTED(4),
			// Indicates that the interface is being associated with a network through the association process.
			ASSOCIATING(5),
			// Indicates that the interface is being discovered.
			DISCOVERING(6),
			// Indicates the interface is authenticating.
			AUTHENTICATING(7);
			
			private final int state;
			
			private AdapterState(int state) {
				this.state = state;
			}
			
			public int getValue() {
				return this.state;
			}
	}
	
	private String guid = null;
	private String description = null;
	/**
	 * Stored as a plain int, so it may hold values outside AdapterState.
	 */
	private int state = 0;
	
	private Vector<WirelessNetwork> networks = new Vector<WirelessNetwork>();

	/**
	 * Constructor
	 * 
	 * @param guid adapter guid
	 * @param description adapter description;
	 * @param state adapter state
	 */
	public WirelessAdapter(String guid, String description, int state) {
		setGuid(guid);
		setDescription(description);
		setState(state);
	}	
	
	/**
	 * Constructor
	 * 
	 * @param guid adapter guid
	 * @param description adapter description;
	 * @param state adapter state
	 */
	public WirelessAdapter(String guid, String description, AdapterState state) {
		setGuid(guid);
		setDescription(description);
		setState(state.getValue());
	}	
	
	/**
	 * @return adapter guid
	 */
	public String getGuid() {
		return this.guid;
	}
	
	/**
	 * @return adapter description
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * @return adapter state
	 */
	public int getState() {
		return this.state;
	}
	
	/**
	 * Clears and returns the collection of available wifi networks.
	 * 
	 * @return the collection of available wifi networks
	 * @throws Exception
	 */
	public Vector<WirelessNetwork> getAvailableNetworks() throws Exception {
		this.networks.clear();
		return this.networks;
	}
	
	public void addAvailableNetwork(String mac, String SSID, String strength, 
			boolean connectable, boolean securityEnabled) {
		// strength must parse as a long, otherwise NumberFormatException is thrown.
		this.networks.add(new WirelessNetwork(mac, SSID, Long.valueOf(strength), connectable, securityEnabled));
	}	
	
	public void addAvailableNetwork(String mac, String SSID, long strength, 
			boolean connectable, boolean securityEnabled) {
		this.networks.add(new WirelessNetwork(mac, SSID, strength, connectable, securityEnabled));
	}	
	
	/**
	 * Sets the guid, stripping surrounding curly braces if present.
	 */
	private void setGuid(String guid) {
		// guid must not be null. Only one brace is removed from each end; e.g. "{abc}" becomes
		// "abc" and "abc}" becomes "abc".
		if (guid.startsWith("{")) {
			guid = guid.substring(1);
		}
		
		this.guid = guid.endsWith("}") ? guid.substring(0, guid.length() - 1) : guid;
	}
	
	private void setDescription(String description) {
		this.description = description;
	}
	
	private void setState(int state) {
		this.state = state;
	}
}
