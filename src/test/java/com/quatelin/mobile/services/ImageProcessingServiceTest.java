package com.quatelin.mobile.services;

import static com.quatelin.mobile.MainLooper.whileLooping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.graphics.GraphicsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingServiceTest {

	/** A 2x1 bitmap: red on the left, blue on the right. */
	private static Bitmap redBlue() {
		Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		bitmap.setPixel(1, 0, Color.BLUE);
		return bitmap;
	}

	@Test
	public void rotatesAndFlipsThroughTheBoundService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ImageProcessingService service = Robolectric.setupService(ImageProcessingService.class);
		// Binding to the service's component hands back this service's own binder, so bindHelper
		// reaches the instance created above.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ImageProcessingService.class), service.onBind(null));
		ImageProcessingService.bindHelper(app);
		await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());

		// A 90-degree turn makes the 2x1 bitmap 1x2, with the left (red) pixel on top and the
		// right (blue) one below.
		Bitmap rotated = whileLooping(() -> ImageProcessingService.rotateBitmap(redBlue(), 90));
		assertEquals(1, rotated.getWidth());
		assertEquals(2, rotated.getHeight());
		assertEquals(Color.RED, rotated.getPixel(0, 0));
		assertEquals(Color.BLUE, rotated.getPixel(0, 1));

		Bundle flip = new Bundle();
		flip.putString(ImageProcessingService.IPCI_FLIP, GraphicsUtils.Direction.HORIZONTAL.name());
		// A horizontal flip swaps the two pixels.
		Bitmap flipped = whileLooping(() -> ImageProcessingService.processBitmap(redBlue(), flip));
		assertEquals(Color.BLUE, flipped.getPixel(0, 0));
		assertEquals(Color.RED, flipped.getPixel(1, 0));
		// Answered calls leave neither their thread nor their bitmap behind.
		for (String map : new String[] { "blockedCalls", "blockedCallResponse" }) {
			// The maps are looked up by field name, so renaming either one breaks this check.
			assertTrue(map, ((Map<?, ?>) ReflectionHelpers.getStaticField(ImageProcessingService.class, map)).isEmpty());
		}

		// The activity stops, then starts again.
		ImageProcessingService.unbindHelper(app);
		await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		ImageProcessingService.bindHelper(app);
		await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
		// A height of 2 shows the call reached the service again after rebinding.
		assertEquals(2, whileLooping(() -> ImageProcessingService.rotateBitmap(redBlue(), 90)).getHeight());
	}

	/** Waits up to ten seconds for the condition while the main looper runs, then runs what it posted. */
	private static void await(BooleanSupplier condition) throws Exception {
		whileLooping(() -> {
			// 2000 tries of 5 ms each give the ten-second limit.
			for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
				Thread.sleep(5);
			}
			return null;
		});
		// Runs what the main looper has queued, such as connection callbacks, before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
