/*
 * Holds one scanned wireless network as an immutable serializable value: hardware address, SSID, a
 * 0–100 signal percentage, and flags for whether it can be connected to and whether security is
 * on. A shared two-way table converts between percentages and estimated dBm, for the static
 * helpers and for getSignalStrengthInDbm. Two networks are equal when their hardware addresses
 * match, or their SSIDs when the compared network has no address, ignoring case either way.
 */
package com.quatelin.net;

import com.quatelin.utils.TwoWayMap;

import java.io.Serializable;

/**
 * A wireless network
 * 
 * signalStrength is normalized [0-100]
 */
public class WirelessNetwork implements Serializable {

	private static final long serialVersionUID = -4060990692377248376L;

	/**
	 * Each percentage p maps to -100 + p/2 with integer division: 0 and 1 give -100, 75 gives -63
	 * and 100 gives -50, so every dBm from -100 to -51 belongs to two percentages.
	 */
	private static final TwoWayMap<Integer, Integer> dbmMap = new TwoWayMap<Integer, Integer>() {
		private static final long serialVersionUID = -1868495818403723702L;
		// signal strength percentage mapped to estimated dbm
		{
			put(0, -100);
			put(1, -100);
			put(2, -99);
			put(3, -99);
			put(4, -98);
			put(5, -98);
			put(6, -97);
			put(7, -97);
			put(8, -96);
			put(9, -96);
			put(10, -95);
			put(11, -95);
			put(12, -94);
			put(13, -94);
			put(14, -93);
			put(15, -93);
			put(16, -92);
			put(17, -92);
			put(18, -91);
			put(19, -91);
			put(20, -90);
			put(21, -90);
			put(22, -89);
			put(23, -89);
			put(24, -88);
			put(25, -88);
			put(26, -87);
			put(27, -87);
			put(28, -86);
			put(29, -86);
			put(30, -85);
			put(31, -85);
			put(32, -84);
			put(33, -84);
			put(34, -83);
			put(35, -83);
			put(36, -82);
			put(37, -82);
			put(38, -81);
			put(39, -81);
			put(40, -80);
			put(41, -80);
			put(42, -79);
			put(43, -79);
			put(44, -78);
			put(45, -78);
			put(46, -77);
			put(47, -77);
			put(48, -76);
			put(49, -76);
			put(50, -75);
			put(51, -75);
			put(52, -74);
			put(53, -74);
			put(54, -73);
			put(55, -73);
			put(56, -72);
			put(57, -72);
			put(58, -71);
			put(59, -71);
			put(60, -70);
			put(61, -70);
			put(62, -69);
			put(63, -69);
			put(64, -68);
			put(65, -68);
			put(66, -67);
			put(67, -67);
			put(68, -66);
			put(69, -66);
			put(70, -65);
			put(71, -65);
			put(72, -64);
			put(73, -64);
			put(74, -63);
			put(75, -63);
			put(76, -62);
			put(77, -62);
			put(78, -61);
			put(79, -61);
			put(80, -60);
			put(81, -60);
			put(82, -59);
			put(83, -59);
			put(84, -58);
			put(85, -58);
			put(86, -57);
			put(87, -57);
			put(88, -56);
			put(89, -56);
			put(90, -55);
			put(91, -55);
			put(92, -54);
			put(93, -54);
			put(94, -53);
			put(95, -53);
			put(96, -52);
			put(97, -52);
			put(98, -51);
			put(99, -51);
			put(100, -50);
			}
	};
	
	private final String macAddress;
	private final String ssid;
	private final long signalStrength;
	private final boolean connectable;
	private final boolean securityEnabled;
	
	public static int dbmToPercent(int dbm) {
		// Input is clamped to the table's range first, so -40 is read as -50 and gives 100; an
		// unclamped value would have no entry to find.
		if (dbm > -50) {
			dbm = -50;
		} 
		
		if (dbm < -100) {
			dbm = -100;
		}
		
		// Most dBm values belong to two percentages, and TwoWayMap decides which one of the pair
		// is returned.
		return dbmMap.getKey(dbm);
	}
	
	public static int percentToDbm(int percent) {
		// Clamping keeps the lookup inside the table, e.g. 150 is read as 100 and gives -50.
		if (percent > 100) {
			percent = 100;
		}
		
		if (percent < 0) {
			percent = 0;
		}	
		
		return dbmMap.get(percent);
	}
	
	/**
	 * Constructor
	 * 
	 * @param macAddress the unique mac address
	 * @param ssid the ssid
	 * @param signalStrength the signal strength [0-100]
	 * @param connectable a boolean to indicate if it can be connected to or not
	 * @param securityEnabled a boolean to indicate if it has security enabled or not
	 */
	public WirelessNetwork(String macAddress, String ssid, long signalStrength, 
			boolean connectable, boolean securityEnabled) {
		this.macAddress = macAddress;
		this.ssid = ssid;
		this.signalStrength = signalStrength;
		this.connectable = connectable;
		this.securityEnabled = securityEnabled;
	}
	
	public String getMacAddress() {
		return this.macAddress;
	}
	
	public String getSsid() {
		return this.ssid;
	}
	
	public long getSignalStrength() {
		return this.signalStrength;
	}
	
	public long getSignalStrengthInDbm() {
		// Reuses percentToDbm, so a strength of 75 reports -63 and out-of-range strengths are
		// clamped.
		return percentToDbm((int)getSignalStrength());
	}
	
	public boolean isConnectable() {
		return this.connectable;
	}
	
	public boolean isSecurityEnabled() {
		return this.securityEnabled;
	}
	
	@Override
	public boolean equals(Object obj) {		
		boolean result = false;
		
		if ((obj instanceof WirelessNetwork) == false) {
			result = false;
		} else {
			WirelessNetwork comp = (WirelessNetwork)obj;
			// The compared network decides the rule: with an address, addresses are compared;
			// without one, SSIDs are, so two address-less networks sharing an SSID are equal.
			if (comp.getMacAddress() != null) {
				result = comp.getMacAddress().equalsIgnoreCase(getMacAddress());
			} else {
				result = comp.getSsid().equalsIgnoreCase(getSsid());
			}
		}

		return result;
	}
}
