package com.quatelin.mobile.graphics.filters;

import android.graphics.Bitmap;

/**
 * A filter that makes a new bitmap out of a given one.
 */
public abstract class BitmapFilter {

	/**
	 * @return true when this filter can run on this device
	 */
	public abstract boolean isSupported();

	/**
	 * @return true when the filter works on a bitmap handed to {@link #filterBitmap(Bitmap)}
	 */
	public abstract boolean requiresBitmap();

	/**
	 * Filters the bitmap.
	 *
	 * @param bitmap the bitmap to filter; it stays the caller's
	 * @return the filtered bitmap
	 */
	public abstract Bitmap filterBitmap(Bitmap bitmap);
}
