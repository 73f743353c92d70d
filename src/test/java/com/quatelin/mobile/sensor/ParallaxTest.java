package com.quatelin.mobile.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.quatelin.mobile.R;
import com.quatelin.mobile.gui.views.ParallaxBackground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ParallaxTest {
	private ActivityController<Activity> controller;
	private Activity activity;
	private SensorManager sensors;
	private Sensor gravity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		// The shadow sensor manager has no gravity sensor until one is added.
		shadowOf(sensors).addSensor(gravity);
	}

	/** Gravity held at (x, y, z) long enough for the sensor's smoothing to settle on it. */
	private void tilt(float x, float y, float z) {
		for (int i = 0; i < 80; i++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(gravity, new float[]{x, y, z}).build());
		}
	}

	@Test
	public void backgroundShiftsWithTiltButNeverUncoversItsParent() {
		// Oversize 0.5 scales the view to 1.5 times its parent.
		ParallaxBackground background = new ParallaxBackground(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.oversize, "0.5")
				.addAttribute(R.attr.sensitivity, "10")
				.build());
		background.setBackground(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(background, new FrameLayout.LayoutParams(400, 600));
		activity.setContentView(parent);
		shadowOf(Looper.getMainLooper()).idle();

		// A 400 x 600 parent at 1.5 times: 900 high, and 1200 wide to keep the image's 4:3.
		assertEquals(1200, background.getMeasuredWidth());
		assertEquals(900, background.getMeasuredHeight());

		// The flat position is the reference the tilted positions are measured against.
		tilt(0, 0, 9.81f);
		float flatX = background.getX();
		float flatY = background.getY();
		// Rolled by atan(3 / 9.13) = 18.19 degrees and pitched by 11.76 degrees; at sensitivity 10
		// the picture moves ten pixels a degree, right and up.
		tilt(3f, 2f, 9.13f);
		assertEquals(flatX + 181.9f, background.getX(), 0.5f);
		assertEquals(flatY - 117.6f, background.getY(), 0.5f);

		// Turned far over either way, the image stops with an edge at the parent's edge.
		tilt(9.81f, 0, 0.1f);
		assertEquals(0f, background.getX(), 0.01f);
		tilt(-9.81f, 0, 0.1f);
		// Clamped at the other edge: x = 400 parent width − 1200 image width = −800.
		assertEquals(400f - 1200f, background.getX(), 0.01f);

		// Paused, it holds its place even when tilted to the far side.
		background.pause(true);
		tilt(9.81f, 0, 0.1f);
		assertEquals(400f - 1200f, background.getX(), 0.01f);

		// Disabled, it goes back to the centred position.
		background.disable();
		shadowOf(Looper.getMainLooper()).idle();
		// Centred: x = (400 − 1200) / 2 = −400, y = (600 − 900) / 2 = −150.
		assertEquals(-400f, background.getX(), 0.01f);
		assertEquals(-150f, background.getY(), 0.01f);

		// Measured first without an image, it sizes itself once the image comes: 600 * 1.35 high.
		ParallaxBackground late = new ParallaxBackground(activity);
		parent.addView(late, new FrameLayout.LayoutParams(400, 600));
		shadowOf(Looper.getMainLooper()).idle();
		late.setBackground(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(810, late.getMeasuredHeight());

		// Destroying the activity must unregister the sensor listener.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(sensors).getListeners().size() > 0);
	}

	@Test
	public void viewManagerMovesViewsAgainstTheTiltAndBackOnStop() {
		View view = new View(activity);
		FrameLayout parent = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
		params.leftMargin = 100;
		params.topMargin = 100;
		parent.addView(view, params);
		activity.setContentView(parent);

		ParallaxViewManager manager = new ParallaxViewManager(2f);
		manager.addView(view);
		tilt(0, 0, 9.81f);
		manager.start(activity);
		shadowOf(Looper.getMainLooper()).idle();

		tilt(3f, 0, 9.34f);
		// 17.8 degrees of roll at sensitivity 2, reversed: 35.6 pixels to the left.
		assertEquals(100f - 35.6f, view.getX(), 0.5f);

		// Stopping puts the view back at its 100, 100 margins.
		manager.stop();
		assertEquals(100f, view.getX(), 0.01f);
		assertEquals(100f, view.getY(), 0.01f);
	}
}
