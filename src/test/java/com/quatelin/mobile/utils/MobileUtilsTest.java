package com.quatelin.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import com.quatelin.gui.Dimension;
import com.quatelin.mobile.application.AndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileUtilsTest {
	@Test
	public void optimalSizeIsPickedByAreaWithFallbacks() {
		Dimension small = new Dimension(10, 10);
		Dimension tall = new Dimension(10, 20);
		Dimension large = new Dimension(20, 20);
		// Areas are 100, 200 and 400; the wanted 15x20 has 300. The array is not sorted by area.
		Dimension[] sizes = { large, small, tall };
		Dimension wanted = new Dimension(15, 20);

		assertSame(tall, DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.LESSTHAN_NEAREST, sizes, wanted));
		assertSame(large, DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.GREATERTHAN_NEAREST, sizes, wanted));
		// EXACT needs the same width and height; 15x20 matches none and gives null.
		assertSame(tall, DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.EXACT, sizes, new Dimension(10, 20)));
		assertNull(DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.EXACT, sizes, wanted));
		// Nothing is below 25 or above 900, so each mode falls back to the nearest size on the
		// other side.
		assertSame(small, DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.LESSTHAN_NEAREST, sizes, new Dimension(5, 5)));
		assertSame(large, DimensionUtils.getOptimalSize(DimensionUtils.SizeMode.GREATERTHAN_NEAREST, sizes, new Dimension(30, 30)));
	}

	@Test
	public void drawableIsDrawnIntoABitmapOfItsSize() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.GREEN);
		drawable.setSize(3, 2);

		Bitmap bitmap = MobileGraphicUtils.convertToBitmap(drawable);
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		// (2, 1) is the bottom-right pixel, so the fill covers the whole 3x2 bitmap.
		assertEquals(Color.GREEN, bitmap.getPixel(2, 1));
		// A plain colour has no size of its own.
		assertEquals(Color.RED, MobileGraphicUtils.convertToBitmap(new ColorDrawable(Color.RED)).getPixel(0, 0));
	}
}
