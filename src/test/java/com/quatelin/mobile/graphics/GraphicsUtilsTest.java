package com.quatelin.mobile.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.effect.EffectFactory;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.graphics.filters.opengl.OpenGLFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void squareCropKeepsTheCentreOfTheImageFile() throws Exception {
		// A 4×2 image with one colour per column. Its centred 2×2 square is columns 1 and 2, green
		// and blue.
		int[] columns = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		Bitmap wide = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 4; x++) {
			wide.setPixel(x, 0, columns[x]);
			wide.setPixel(x, 1, columns[x]);
		}
		File file = folder.newFile("wide.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the decoded colours match exactly.
			wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Bitmap square = GraphicsUtils.squareCropFromFile(file.getPath());
		assertEquals(2, square.getWidth());
		assertEquals(2, square.getHeight());
		// Column 0 of the crop is original column 1 (green); column 1 is original column 2 (blue).
		assertEquals(Color.GREEN, square.getPixel(0, 1));
		assertEquals(Color.BLUE, square.getPixel(1, 0));
	}

	@Test
	public void channelFlipSwapsRedAndBlueAndVerticalFlipSwapsRows() {
		Bitmap bitmap = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.argb(255, 10, 20, 30));
		bitmap.setPixel(0, 1, Color.argb(255, 40, 50, 60));

		Bitmap swapped = GraphicsUtils.flipColorChannel(bitmap);
		// Red and blue swap (10,20,30 becomes 30,20,10); green stays.
		assertEquals(Color.argb(255, 30, 20, 10), swapped.getPixel(0, 0));
		Bitmap flipped = GraphicsUtils.flipBitmap(swapped, GraphicsUtils.Direction.VERTICAL);
		// The vertical flip puts the second row, after its own swap, on top.
		assertEquals(Color.argb(255, 60, 50, 40), flipped.getPixel(0, 0));
		// The source bitmap is unchanged, so both calls return new bitmaps.
		assertEquals(Color.argb(255, 10, 20, 30), bitmap.getPixel(0, 0));
	}

	@Test
	public void openGLFilterIsSupportedOnlyForAKnownEffect() {
		// Brightness is a known effect; an unknown effect name is not supported.
		assertTrue(new OpenGLFilter(EffectFactory.EFFECT_BRIGHTNESS,
				new OpenGLFilter.Parameter("brightness", 1.5f)).isSupported());
		assertFalse(new OpenGLFilter("NoSuchEffect").isSupported());
	}
}
