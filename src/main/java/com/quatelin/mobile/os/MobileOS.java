/*
 * OS implementation whose hardware comes from the shared AndroidSystem instance; shutDown and
 * reboot do nothing and always return false.
 */
package com.quatelin.mobile.os;

import com.quatelin.os.OS;
import com.quatelin.os.SystemHardware;

public class MobileOS extends OS {

	/** (non-Javadoc)
	 * @see com.quatelin.os.OS#getSystemHardware()
	 */
	@Override
	public SystemHardware getSystemHardware() throws Exception {
		return AndroidSystem.getSystemHardware();
	}

	@Override
	public boolean shutDown() {
		return false;
	}

	@Override
	public boolean reboot() {
		return false;
	}

}
