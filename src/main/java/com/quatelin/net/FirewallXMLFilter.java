/*
 * Replaces an ISO placeholder, built once from the inherited tag, with a language code.
 */
package com.quatelin.net;

import com.quatelin.xml.ResultFilter;

public class FirewallXMLFilter extends ResultFilter {

	private String ISO_CODE = null;

	@Override
	public String filter(String in) {
		return filter(in, null);
	}

	/**
	 * Replacement happens only when in and lang are both non-null, so filter(in) returns its input
	 * unchanged; the placeholder is matched as a regular expression.
	 */
	public String filter(String in, String lang) {
		if (ISO_CODE == null) {
			updateReferences();
		}
		if (in != null && (lang != null || lang != null)) {
			in = in.replaceAll(ISO_CODE, lang);
		}

		return in;
	}

	@Override
	protected void updateReferences() {
		ISO_CODE = getTag() + "ISO" + getTag();
	}

}
