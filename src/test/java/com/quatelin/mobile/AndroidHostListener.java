package com.quatelin.mobile;

import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunListener;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric hosts the app on a desktop JVM, while com.quatelin.os.OS tells Android from desktops
 * by java.runtime.name, which a device sets to "Android Runtime". Before each test class and test,
 * this sets that name for tests that run under Robolectric and gives plain tests the JVM's own, so
 * each finds the platform it runs as. (surefire registers it as a JUnit listener.)
 */
public class AndroidHostListener extends RunListener {
	private static final String NAME = "java.runtime.name";
	/**
	 * Read once, when the class loads, before any test changes it, so plain tests get the JVM's
	 * value back.
	 */
	private static final String DESKTOP = System.getProperty(NAME);

	@Override
	public void testSuiteStarted(Description description) {
		use(description);
	}

	@Override
	public void testStarted(Description description) {
		use(description);
	}

	private static void use(Description description) {
		Class<?> test = description.getTestClass();
		// Descriptions without a test class leave the property as it is.
		if (test == null) {
			return;
		}
		RunWith runWith = test.getAnnotation(RunWith.class);
		// isAssignableFrom also counts runners that extend RobolectricTestRunner.
		boolean robolectric = runWith != null && RobolectricTestRunner.class.isAssignableFrom(runWith.value());
		System.setProperty(NAME, robolectric ? "Android Runtime" : DESKTOP);
	}
}
