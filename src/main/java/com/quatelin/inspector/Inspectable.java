package com.quatelin.inspector;

/**
 * Something an {@link Inspector} can check against its {@link Criteria}.
 */
public interface Inspectable {

	/**
	 * @return the name the name criteria compare against
	 */
	String getName();
}
