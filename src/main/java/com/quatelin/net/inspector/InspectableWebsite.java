package com.quatelin.net.inspector;

import com.quatelin.inspector.Inspectable;

/**
 * A website address for a {@link WebsiteInspector}; its name is the address
 * without the "http://" or "https://" part, as the URL criteria compare it.
 */
public class InspectableWebsite implements Inspectable {

	private String name;

	public InspectableWebsite(String url) {
		name = url.replaceFirst("(?i)^https?://", "");
	}

	@Override
	public String getName() {
		return name;
	}
}
