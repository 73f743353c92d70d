package com.quatelin.inspector.criteria;

import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.Inspectable;

/**
 * Matches an {@link Inspectable} whose name holds a text: anywhere for
 * position -1, otherwise starting at that position (0 is the start).
 */
public class NameCriteria extends Criteria {

	private long position;
	private String text;

	public NameCriteria(long position, String text) {
		this.position = position;
		this.text = text;
	}

	/**
	 * Replaces the text the name is compared with.
	 */
	protected void setStringComparator(String text) {
		this.text = text;
	}

	@Override
	protected boolean meets(Inspectable inspectable) {
		String name = inspectable.getName();
		if (name == null)
			return false;
		// Any negative position searches the whole name, not only -1.
		if (position < 0)
			return name.contains(text);
		// A position past the end gives false. At exactly the end, only an empty text matches. The
		// length check also keeps the int cast exact.
		return position <= name.length() && name.startsWith(text, (int) position);
	}
}
