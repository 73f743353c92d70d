/*
 * Replaces placeholders made of tag, key and tag with values registered through registerSet, and
 * can render the same pairs as a query string.
 */
package com.quatelin.xml;

import java.util.HashMap;

public class GenericFilter extends ResultFilter {

	private HashMap<String, String> replacementSet = new HashMap<String, String>();

	public void registerSet(String key, String val) throws Exception {

		if (key == null)
			throw new Exception("Null key");
		val = val == null ? "" : val;

		replacementSet.put(key, val);
	}

	@Override
	public void updateReferences() {

		// Do nothing
	}

	public String asGetArgs() {

		String urlString = "";
		for (String key : replacementSet.keySet()) {
			// Gives key=value& for each pair in HashMap order, with a trailing ampersand and no
			// URL encoding, e.g. a=1&b=2&.
			urlString = urlString + key + "=" + replacementSet.get(key) + "&";
		}

		return urlString;
	}

	@Override
	public String filter(String in) {

		if (in == null)
			return null;

		String tag = getTag();
		for (String key : replacementSet.keySet()) {
			in = in.replaceAll(tag + key + tag, replacementSet.get(key));
		}

		return in;
	}

}
