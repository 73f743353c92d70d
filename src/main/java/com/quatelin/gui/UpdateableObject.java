package com.quatelin.gui;

/**
 * Receives the progress of a transfer: the expected total, then the running total so far.
 */
public interface UpdateableObject {
	public void setMaximum(int maximum);

	/**
	 * The total so far, not the amount added since the last call.
	 */
	public void setValue(int value);
}
