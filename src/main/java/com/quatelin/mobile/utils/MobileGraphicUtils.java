/*
 * Renders Android drawables into new ARGB_8888 bitmaps, drawing a fresh instance made from the
 * drawable's constant state so the caller's drawable keeps its own bounds.
 */
package com.quatelin.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class MobileGraphicUtils {
	public static Bitmap convertToBitmap(Drawable drawable) {
		// A drawable without an intrinsic size (-1), such as a plain colour, is drawn 1 by 1.
		return convertToBitmap(drawable, 0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
	}

	public static Bitmap convertToBitmap(Drawable drawable, int x, int y, int width, int height) {
		Drawable copy = drawable.getConstantState().newDrawable();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// The right and bottom edges are the bitmap's, so x and y shrink the drawn area instead of
		// shifting it: with width 100 and x 10 the drawable spans 90 pixels.
		copy.setBounds(x, y, canvas.getWidth(), canvas.getHeight());
		copy.draw(canvas);

		return bmp;
	}

	public static Drawable cloneDrawable(Drawable drawable) {
		return drawable.getConstantState().newDrawable();
	}
}
