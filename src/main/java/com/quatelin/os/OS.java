package com.quatelin.os;

import java.io.File;

/**
 * The compact root operating system class. This class provides simple access
 * to properties and resources of the host operating system.
 */
public abstract class OS {
	public static enum OSType {
		/**
		 * Microsoft Windows.
		 */
		WINDOWS,
		/**
		 * Apple's Mac OS.
		 */
		MAC,
		/**
		 * Any flavor of Linux.
		 */
		LINUX,
		/**
		 * Google Android. This is a mobile instance of Linux.
		 */
		ANDROID,
		/**
		 * The root OS is unknown or could not be detected.
		 */
		UNKNOWN;
	}// PUBLIC ENUM OSType

	/**
	 * Reference to an OS-specific implementation, or null if there is none for
	 * the runtime platform.
	 */
	private static OS os;

	/**
	 * Name of the root operating system [Windows, Linux, Android, Mac].
	 */
	public static OSType name;

	/**
	 * System properties location.
	 */
	public static File programDataPath;

	/**
	 * User location.
	 */
	public static File userBasePath;

	/**
	 * Detects the host operating system and sets the static data accordingly.
	 */
	static {
		try {
			String vmName = System.getProperty("java.vm.name");
			String jrName = System.getProperty("java.runtime.name");

			// If os.name is unset, this throws, and the catch marks the OS as UNKNOWN.
			String osName = System.getProperty("os.name").toLowerCase();

			// Android is tested before os.name because Android also reports Linux there. Either
			// the Dalvik VM name or the Android runtime name is enough.
			if (vmName != null && vmName.toLowerCase().indexOf("dalvik") != -1 || jrName != null
					&& jrName.toLowerCase().indexOf("android") != -1) {
				// The class is loaded by name, so this class compiles without the mobile package.
				// If that class is missing, the catch leaves the type UNKNOWN.
				os = (OS) Class.forName("com.quatelin.mobile.os.MobileOS").newInstance();
				name = OSType.ANDROID;

				programDataPath = null;
				userBasePath = null;
			} else if (osName.indexOf("windows") != -1) {
				os = null;
				name = OSType.WINDOWS;

				programDataPath = null;
				userBasePath = new File(System.getProperty("user.home"));
			} else if (osName.indexOf("mac") != -1) {
				os = null;
				name = OSType.MAC;

				programDataPath = null;
				userBasePath = new File(System.getProperty("user.home"));
			} else if (osName.indexOf("linux") != -1) {
				os = null;
				name = OSType.LINUX;

				programDataPath = null;
				userBasePath = new File(System.getProperty("user.home"));
			} else {
				// Unrecognized platforms take the same fallback as any other detection failure.
				throw new Exception();
			}// IF

		} catch (Exception e) {
			os = null;
			name = OSType.UNKNOWN;
			programDataPath = null;
			userBasePath = null;
		}// TRY
	}// OS-SINGLETON BLOCK

	/**
	 * Return the OS-specific implementation for the runtime platform.
	 * 
	 * @return the OS implementation, or null if there is none
	 */
	public static OS getInstance() {
		// Null for every desktop type and for UNKNOWN.
		return os;
	}// PUBLIC ACCESSOR getInstance

	/**
	 * Retrieve a SystemHardware object for the Operating Environment.
	 * 
	 * @return the dynamic SystemHardware object
	 * 
	 * @throws Exception
	 *             if a SystemHardware object cannot be retrieved
	 */
	public abstract SystemHardware getSystemHardware() throws Exception;

	/**
	 * Shutdown the OS.
	 * 
	 * @return if the shutdown was successful
	 */
	public abstract boolean shutDown();

	/**
	 * Reboot the OS.
	 * 
	 * @return if the reboot was successful
	 */
	public abstract boolean reboot();
}// PUBLIC CLASS OS
