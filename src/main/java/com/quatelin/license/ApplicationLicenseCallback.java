package com.quatelin.license;

public interface ApplicationLicenseCallback {
	/**
	 * @param result the licence's result code
	 * @param data what the check adds to the result, or null
	 */
	public void onValidation(int result, Object data);
}
