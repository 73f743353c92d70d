/*
 * Base for text filters that SimpleDocument applies to each value it returns; subclasses rebuild
 * their tag-based patterns in updateReferences whenever the tag changes.
 */
package com.quatelin.xml;

public abstract class ResultFilter {

	private String TAG = "::";

	public ResultFilter() {
		updateReferences();

		updateReferences();
	}

	public ResultFilter(String tag) {

		updateReferences();
		setTag(tag);
	}

	public void setTag(String tag) {

		if (tag != null) {
			this.TAG = tag;
			updateReferences();
		}
	}

	public String getTag() {
		return TAG;
	}

	public abstract String filter(String in);

	protected abstract void updateReferences();

}
