package com.quatelin.gui;

/**
 * Told which button closed a dialog, and of the error the action it started ran into, if any.
 */
public interface DialogResponseListener {
	/**
	 * e is null when the action ran into no error.
	 */
	public void onDialogResponse(int which, Exception e);
}
