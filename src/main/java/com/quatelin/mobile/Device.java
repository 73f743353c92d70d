package com.quatelin.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Facts about the device the code runs on.
 */
public class Device {

	/**
	 * Returns the natural orientation of the device, the one it has at rotation 0: a current
	 * landscape configuration at rotation 0 or 180, or portrait at 90 or 270, means a landscape
	 * device.
	 * 
	 * @param context
	 * @return Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT.
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int orientation = context.getResources().getConfiguration().orientation;
		boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		
		if((upright && orientation == Configuration.ORIENTATION_LANDSCAPE) || (!upright && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return Configuration.ORIENTATION_PORTRAIT;
	}
}
