package com.quatelin.mobile.social;

import java.io.Serializable;

/**
 * A contact of a social network: its id there and its name.
 */
public class SocialContact implements Serializable {
	/**
	 * A fixed value keeps serialized contacts readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = -1893361513316226707L;

	private final String id;
	private final String name;

	public SocialContact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
