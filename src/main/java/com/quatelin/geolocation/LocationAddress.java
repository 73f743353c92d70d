package com.quatelin.geolocation;

import java.io.Serializable;

/**
 * The postal address of a location point; parts not known are null.
 */
public class LocationAddress implements Serializable {
	private static final long serialVersionUID = 3346275838013367221L;

	public String street = null;
	public String city = null;
	public String region = null;
	public String postalCode = null;
	public String country = null;

	public LocationAddress() {
	}

	/**
	 * One labelled line per part, in the layout of LocationPoint.toString.
	 */
	public String toString() {
		// The platform's separator, so the text differs between systems.
		String NL = System.getProperty("line.separator");
		String o = "Unknown";
		StringBuilder b = new StringBuilder();
		// Labels are padded to one width so the values line up. Every line, the last included,
		// ends with the separator.
		b.append("Street:       ").append(street == null ? o : street).append(NL);
		b.append("City:         ").append(city == null ? o : city).append(NL);
		b.append("Region:       ").append(region == null ? o : region).append(NL);
		b.append("Postal code:  ").append(postalCode == null ? o : postalCode).append(NL);
		b.append("Country:      ").append(country == null ? o : country).append(NL);
		return b.toString();
	}
}
