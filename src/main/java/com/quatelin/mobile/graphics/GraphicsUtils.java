package com.quatelin.mobile.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap helpers: square crop, rotation, flips and the red/blue channel swap. Each returns a new
 * bitmap and leaves the one it was given as it was.
 */
public class GraphicsUtils {

	public enum Direction {
		HORIZONTAL, VERTICAL
	}

	/**
	 * Decodes an image file and crops the largest centred square out of it.
	 *
	 * @param path path of the image file
	 * @return the square bitmap, or null when the file can't be decoded
	 */
	public static Bitmap squareCropFromFile(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}

		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		// An image that is already square comes back as the decoded bitmap itself.
		if (square != bitmap) {
			bitmap.recycle();
		}
		return square;
	}

	/**
	 * Rotates a bitmap clockwise by the given degrees; the result is as large as the rotated
	 * image needs.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Mirrors a bitmap: HORIZONTAL swaps left and right, VERTICAL swaps top and bottom.
	 */
	public static Bitmap flipBitmap(Bitmap bitmap, Direction direction) {
		Matrix matrix = new Matrix();
		if (direction == Direction.HORIZONTAL) {
			matrix.preScale(-1, 1);
		} else {
			matrix.preScale(1, -1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	/**
	 * Swaps the red and blue channels of every pixel. OpenGL reads pixels back as RGBA bytes,
	 * which an int array holds with red and blue the other way round, so a bitmap swapped before
	 * it is drawn comes back with its own colours.
	 */
	public static Bitmap flipColorChannel(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = (c & 0xff00ff00) | ((c & 0xff) << 16) | ((c >> 16) & 0xff);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
