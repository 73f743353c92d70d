/*
 * Fills vendor placeholders in text: filter swaps tagged names such as ::VENDORNAME:: for values
 * from a vendor config document, which is loaded lazily from the classpath or else from the file
 * system at the same path.
 */
package com.quatelin.vendor;

import com.quatelin.xml.ResultFilter;
import com.quatelin.xml.SimpleDocument;

import java.io.FileInputStream;
import java.io.InputStream;

public class Vendor extends ResultFilter {

	/**
	 * The ResultFilter constructor fills this before this initializer resets it to null, so filter
	 * builds the table on first use.
	 */
	private String[][] REFERENCE_KEYS = null;

	private SimpleDocument vendor = new SimpleDocument();

	private String VENDOR_DOC = "/data/vendor.cfg";

	private boolean isLoaded = false;

	public void initialize() {

		try {
			InputStream in = Vendor.class.getResourceAsStream(VENDOR_DOC);
			vendor.load(in);

		} catch (Exception e) {
			try {

				// A missing resource makes load throw, so the same path is retried as a file.
				InputStream in = new FileInputStream(VENDOR_DOC);
				vendor.load(in);
			} catch (Exception e1) {

				isLoaded = false;
				return;
			}
		}

		try {

			isLoaded = true;
		} catch (Exception e) {

			isLoaded = false;
		}

	}

	@Override
	public String filter(String in) {

		if (in == null)
			return "";
		if (REFERENCE_KEYS == null)
			updateReferences();

		for (int i = 0; i < REFERENCE_KEYS.length; i++)
			in = in.replaceAll(REFERENCE_KEYS[i][0], get(REFERENCE_KEYS[i][1]));

		return in;
	}

	private String get(String key) {

		String val = "";

		if (isLoaded)
			val = vendor.getFirst(key);
		else {

			// Every lookup retries loading while the config is unloaded; if that fails too, the
			// value is empty.
			initialize();

			if (isLoaded)
				val = vendor.getFirst(key);
		}

		// A key missing from the config gives an empty value, as an unloaded config does.
		return val == null ? "" : val;
	}

	@Override
	protected void updateReferences() {

		REFERENCE_KEYS = new String[][] {
				{ getTag() + "VENDORNAME" + getTag(), "vendor.name" },
				{ getTag() + "SUPPORTEMAIL" + getTag(), "vendor.email.support" },
				{ getTag() + "APPNAME" + getTag(), "vendor.app.name" },
				{ getTag() + "HOMEPAGE" + getTag(), "vendor.homepage" },
				{ getTag() + "LICENSEPAGE" + getTag(), "vendor.licensepage" } };

	}

	public void initialize(String config) {

		VENDOR_DOC = config;
		initialize();
	}
}
