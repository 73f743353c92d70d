package com.quatelin.mobile.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.quatelin.license.ApplicationLicenseCallback;
import com.quatelin.mobile.application.AndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class LicenceTest {
	@Test
	public void checksThatThrowReportTamperingAndAForeignSignatureIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		// validate must call back before it returns, because the results are checked straight
		// after with no waiting.
		final List<Integer> results = new ArrayList<Integer>();
		ApplicationLicenseCallback callback = new ApplicationLicenseCallback() {
			public void onValidation(int result, Object data) {
				results.add(result);
			}
		};

		// The package Robolectric installs carries no signatures, so reading them fails.
		new ApkValidationLicense(context, new byte[16]).validate(callback);
		new SimpleApkValidationLicense(context, 12345).validate(callback);
		assertEquals(Arrays.asList(ApkValidationLicense.TAMPERED_APK, SimpleApkValidationLicense.TAMPERED_APK), results);

		// Once the package has a signature to read, the check gets past reading it. A signature
		// other than the expected 12345 then gives 2, not TAMPERED_APK.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c0d") };
		results.clear();
		new SimpleApkValidationLicense(context, 12345).validate(callback);
		assertEquals(Arrays.asList(2), results);
	}
}
