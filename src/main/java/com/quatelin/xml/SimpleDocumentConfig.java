/*
 * Adds a three-state boolean read over SimpleDocument lookups: blank or missing gives NOTSET, 1,
 * true or yes in any case give TRUE, and anything else gives FALSE; e.g. " Yes " gives TRUE.
 */
package com.quatelin.xml;

public class SimpleDocumentConfig extends SimpleDocument {

	public static enum BooleanType {
		TRUE, FALSE, NOTSET
	};

	public BooleanType getBoolean(String key) {
		String val = getFirst(key);
		if (val != null)
			val = val.trim();

		if (val == null || val.length() == 0)
			return BooleanType.NOTSET;
		else if (val.equals("1") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes"))
			return BooleanType.TRUE;
		else
			return BooleanType.FALSE;
	}
}
