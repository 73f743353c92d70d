package com.quatelin.net;

public class NetworkUtils {

	/**
	 * @return the address as upper-case hexadecimal digits with no separators, e.g. "00A0C914C829"
	 */
	public static String formatRawAddress(byte[] address) {
		return format(address, "");
	}

	/**
	 * @return the hardware address as MAC text, e.g. "00:A0:C9:14:C8:29"
	 */
	public static String formatAddress(byte[] address) {
		return format(address, ":");
	}

	/**
	 * @param address an IPv4 address with its first part in the lowest byte, as Android's Wi-Fi
	 *            connection info gives it
	 * @return the dotted address, e.g. "192.168.0.1"
	 */
	public static String formatIpAddress(int address) {
		return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
				+ ((address >> 24) & 0xff);
	}

	private static String format(byte[] address, String separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < address.length; i++) {
			if (i > 0)
				b.append(separator);
			// Masking makes a negative byte such as -56 print as C8, not as a sign-extended value.
			// An empty array gives "".
			b.append(String.format("%02X", address[i] & 0xff));
		}
		return b.toString();
	}
}
