package com.quatelin.mobile.gui.gestures;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.quatelin.mobile.gui.views.InteractiveImageView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
	/**
	 * Event time shared across one test. Each event moves it on, so every event is later than the
	 * one before.
	 */
	private long time = 0;

	/** One touch event with a pointer at each (x, y) pair; index names the pointer going down or up. */
	private MotionEvent touch(int action, int index, float... xy) {
		// Coordinates come in (x, y) pairs. An odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so pointer 1 keeps id 1 in every event.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		// Each event comes 20 ms after the previous one.
		time += 20;
		// index goes into the action's pointer-index bits. It matters only for POINTER_DOWN and
		// POINTER_UP.
		return MotionEvent.obtain(0, time, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count,
				props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Two fingers on a horizontal line around x = 500 spread from 300 to 600 to 1200 apart, then lift. */
	private void pinch(View view) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 350, 500));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 350, 500, 650, 500));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 500, 800, 500));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, -100, 500, 1100, 500));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, -100, 500, 1100, 500));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, -100, 500));
	}

	private float[] matrixOf(InteractiveImageView2 view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private InteractiveImageView2 imageView() {
		InteractiveImageView2 view = new InteractiveImageView2(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// A 100 x 100 bitmap in a 1000 x 1000 view, so the image has room to move and grow.
		view.layout(0, 0, 1000, 1000);
		return view;
	}

	@Test
	public void pinchScalesTheImage() {
		InteractiveImageView2 view = imageView();
		pinch(view);

		float[] m = matrixOf(view);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
		assertEquals(2f, m[Matrix.MSCALE_Y], 0.01f);
	}

	@Test
	public void dragMovesTheImageCentreUnderTheFinger() {
		InteractiveImageView2 view = imageView();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 90, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 160, 30));

		// The focus moved by (150, 20); the 100 x 100 image's centre goes there, and a corner that
		// would leave the view's top is held at 0.
		float[] m = matrixOf(view);
		assertEquals(100f, m[Matrix.MTRANS_X], 0.01f);
		assertEquals(0f, m[Matrix.MTRANS_Y], 0.01f);
	}

	@Test
	public void twoFingerTurnRotatesTheImageTheSameWay() {
		InteractiveImageView2 view = imageView();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 300, 300));
		// Second finger 100 px right of the first: angle 0.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 300, 300, 400, 300));
		// A clockwise quarter turn on screen, made in two steps around the first finger.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300, 300, 371, 371));
		// (371, 371) is 45 degrees on and (300, 400) is 90. y grows downward, so a clockwise turn
		// raises the angle.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300, 300, 300, 400));

		float[] m = matrixOf(view);
		// After a 90 degree turn, the sine 1 is in MSKEW_Y and its negative is in MSKEW_X.
		assertEquals(1f, m[Matrix.MSKEW_Y], 0.01f);
		assertEquals(-1f, m[Matrix.MSKEW_X], 0.01f);
	}

	@Test
	public void rotationAcrossTheNegativeXAxisIsASmallTurnAndLiftingAFingerStartsAfresh() {
		final List<Float> deltas = new ArrayList<Float>();
		RotateGestureDetector detector = new RotateGestureDetector(RuntimeEnvironment.getApplication(),
				new RotateGestureDetector.SimpleOnRotateGestureListener() {
					@Override
					public boolean onRotate(RotateGestureDetector d) {
						deltas.add(d.getRotationDegreesDelta());
						return true;
					}
				});
		// Second finger left of the first, just above then just below the line: 10 degrees turned.
		detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 0));
		// atan(8.75 / 100) is about 5 degrees. The finger goes from -175 to 175 degrees, which
		// naively is 350 but across the negative x axis is a 10 degree turn.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 0, -100, -8.75f));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 0, -100, 8.75f));
		// The second finger lifts; one finger left turns nothing, a new pair starts from its own line.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 0, 0, -100, 8.75f));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 50, 50));
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 50, 50, 150));
		// The new pair does not move, so its first delta is 0, not a turn measured from the old
		// line.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 50, 50, 50, 150));

		// Neither the lift nor the lone-finger move reported a rotation.
		assertEquals(2, deltas.size());
		assertEquals(10f, deltas.get(0), 0.1f);
		assertEquals(0f, deltas.get(1), 0.01f);
	}

	@Test
	public void declinedMovesAddUpUntilOneIsAccepted() {
		final List<Float> dx = new ArrayList<Float>();
		MoveGestureDetector detector = new MoveGestureDetector(RuntimeEnvironment.getApplication(),
				new MoveGestureDetector.SimpleOnMoveGestureListener() {
					@Override
					public boolean onMove(MoveGestureDetector d) {
						dx.add(d.getFocusDelta().x);
						// The first move is declined, so its 10 stays pending and the next report
						// counts from the start.
						return dx.size() != 1;
					}
				});
		detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 0));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 10, 0));
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 30, 0));
		// A second finger shifts the focus to (65, 0) without a move being reported.
		detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 30, 0, 100, 0));
		// The focus goes from (65, 0) to the midpoint (75, 0): a delta of 10.
		detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 40, 0, 110, 0));

		assertEquals(3, dx.size());
		assertEquals(10f, dx.get(0), 0.01f);
		// Declined 10 plus the next 20 gives 30.
		assertEquals(30f, dx.get(1), 0.01f);
		assertEquals(10f, dx.get(2), 0.01f);
	}

	@Test
	public void pinchZoomReportsClampedChangesAndTapsButNotTheLiftEndingAPinch() {
		final List<Float> scales = new ArrayList<Float>();
		final int[] clicks = {0};
		PinchZoomListener listener = new PinchZoomListener() {
			@Override
			public void onScale(float scaleFactor) {
				scales.add(scaleFactor);
			}

			@Override
			public void onClick() {
				clicks[0]++;
			}
		};
		// The maximum is set before the detector is built around the listener.
		listener.setMax(3);
		PinchZoomDetector detector = new PinchZoomDetector(RuntimeEnvironment.getApplication(), listener);
		View view = new View(RuntimeEnvironment.getApplication());
		view.setOnTouchListener((v, e) -> detector.onTouchEvent(e));

		pinch(view);
		pinch(view);
		// Fingers lifting at the end of a pinch are not taps.
		assertEquals(0, clicks[0]);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10, 10));
		assertEquals(1, clicks[0]);
		// The pinch starts at 1, 1 x 2 = 2, then 2 x 2 = 4 is held at the maximum 3; reaching 3
		// again reports nothing.
		assertEquals(3, scales.size());
		assertEquals(2f, scales.get(1), 0.01f);
		assertEquals(3f, scales.get(2), 0.01f);
	}
}
