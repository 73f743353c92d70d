package com.quatelin.inspector;

/**
 * One rule of an {@link Inspector}. Criteria attached with
 * {@link #attachPostCriteria(Criteria)} form a chain that matches only when
 * every link matches.
 */
public abstract class Criteria {

	private Criteria post = null;

	/**
	 * Appends the criteria to the end of this chain; a criteria already in the
	 * chain is not attached again, so a chain never loops.
	 */
	public void attachPostCriteria(Criteria criteria) {
		Criteria last = this;
		// Stops at the end of the chain or on meeting the criteria, so one already in the chain is
		// not attached again.
		while (last != criteria && last.post != null)
			last = last.post;
		if (last != criteria)
			last.post = criteria;
	}

	/**
	 * @return true when this criteria and every one attached after it match
	 */
	public boolean matches(Inspectable inspectable) throws Exception {
		// Links after the first that fails are not evaluated. An exception from any meets ends the
		// whole check.
		return meets(inspectable) && (post == null || post.matches(inspectable));
	}

	/**
	 * @return true when this single criteria matches, without the chain
	 */
	protected abstract boolean meets(Inspectable inspectable) throws Exception;
}
