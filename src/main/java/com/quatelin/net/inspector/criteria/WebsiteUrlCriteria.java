package com.quatelin.net.inspector.criteria;

import com.quatelin.inspector.criteria.NameCriteria;

/**
 * {@link NameCriteria} specific to webpages. This will remove the "http://"
 * and/or "https://" part of the URL.
 * 
 * @see NameCriteria
 */
public class WebsiteUrlCriteria extends NameCriteria {
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	public WebsiteUrlCriteria(long position, String data) {
		super(position, data);

		String ldata = data.toLowerCase();
		if (ldata.startsWith(HTTP)) {
			setStringComparator(data.substring(HTTP.length()));
		} else if (ldata.startsWith(HTTPS)) {
			setStringComparator(data.substring(HTTPS.length()));
		}
	}// PUBLIC CONSTRUCTOR
}// PUBLIC CLASS WebsiteUrlCriteria
