package com.quatelin.license;

/**
 * A licence check; its result goes to the callback.
 */
public interface ApplicationLicense {
	public void validate(ApplicationLicenseCallback callback);
}
