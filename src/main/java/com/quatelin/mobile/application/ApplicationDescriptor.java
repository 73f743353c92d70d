package com.quatelin.mobile.application;

import java.io.Serializable;

/**
 * Describes an application by what a store page shows of it, for checks
 * before it is installed. Any part may be null.
 */
public class ApplicationDescriptor implements Serializable {

	private static final long serialVersionUID = 2364095518413290717L;

	public final String packageName;
	public final String title;
	public final String creator;

	public ApplicationDescriptor(String packageName, String title, String creator) {
		this.packageName = packageName;
		this.title = title;
		this.creator = creator;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ApplicationDescriptor))
			return false;
		ApplicationDescriptor other = (ApplicationDescriptor) obj;
		return same(packageName, other.packageName) && same(title, other.title) && same(creator, other.creator);
	}

	@Override
	public int hashCode() {
		return String.valueOf(packageName).hashCode() ^ String.valueOf(title).hashCode() ^ String.valueOf(creator).hashCode();
	}

	@Override
	public String toString() {
		return title + " (" + creator + ", " + packageName + ")";
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
