/*
 * Shows an image that the user can pinch-zoom, rotate and drag. onTouch passes each event to
 * scale, rotate and move detectors, whose listeners update mScaleFactor, mRotationDegrees and the
 * focus point. The image matrix is then rebuilt from those values in the order scale, rotate,
 * translate. pauseDrawing and resumeDrawing turn the view's own drawing off and on.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.quatelin.mobile.gui.gestures.MoveGestureDetector;
import com.quatelin.mobile.gui.gestures.RotateGestureDetector;

public class InteractiveImageView2 extends ImageView implements View.OnTouchListener {
	/**
	 * Intrinsic size of the current drawable, read by initialize; without a drawable it keeps its
	 * earlier value, which starts at 0.
	 */
	private int mImageHeight;
	private int mImageWidth;
	private float x = 0.0f;
	private float y = 0.0f;
	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private RotateGestureDetector mRotateDetector;
	private MoveGestureDetector mMoveDetector;
	private float mScaleFactor = 1.0f;
	private float mRotationDegrees = 0.f;
	/**
	 * The focus point adds up every move delta from the start and is never reset.
	 */
	private float mFocusX = 0.f;
	private float mFocusY = 0.f;
	private boolean pauseDrawing = false;

	public InteractiveImageView2(Context context, AttributeSet attr) {
		super(context, attr);
		this.setOnTouchListener(this);
		// ImageView applies setImageMatrix only with ScaleType.MATRIX.
		this.setScaleType(ImageView.ScaleType.MATRIX);
		mMatrix.postScale(mScaleFactor, mScaleFactor);
		setImageMatrix(mMatrix);

		mScaleDetector = new ScaleGestureDetector(getContext(),
				new ScaleListener());
		mRotateDetector = new RotateGestureDetector(getContext(),
				new RotateListener());
		mMoveDetector = new MoveGestureDetector(getContext(),
				new MoveListener());

		this.initialize();
	}

	/**
	 * Reads the new image's size again, since the centering in onTouch depends on it.
	 */
	public void setImageBitmap(Bitmap b) {
		super.setImageBitmap(b);
		initialize();
	}

	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.initialize();
	}
	
	public void pauseDrawing() {
		pauseDrawing = true;
	}
	
	public void resumeDrawing() {
		pauseDrawing = false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// While paused, the parent's drawing is skipped, so the image is not painted in that
		// frame.
		if(!pauseDrawing) {
			super.onDraw(canvas);
		}
	}

	private void initialize() {

		Drawable d = this.getDrawable();

		if (d != null) {
			mImageHeight = d.getIntrinsicHeight();
			mImageWidth = d.getIntrinsicWidth();
		}

		// onTouch rebuilds the matrix from reset, so this scaling lasts only until the next touch
		// event.
		mMatrix.postScale(mScaleFactor, mScaleFactor);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every detector sees every event, so zoom, rotation and drag can all change during one
		// gesture.
		mScaleDetector.onTouchEvent(event);
		mRotateDetector.onTouchEvent(event);
		mMoveDetector.onTouchEvent(event);

		// Example: a 400 by 200 image at scale 2 has its center at (400, 200). With the focus at
		// (500, 150), this gives x = 100 and y = -50, which is then clamped to 0.
		float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2;
		float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2;

		x = mFocusX - scaledImageCenterX;
		y = mFocusY - scaledImageCenterY;

		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}

		// Rebuilding from reset keeps the result tied to the stored scale, rotation and focus
		// rather than piling up changes. Rotation pivots on the scaled image's center because it
		// is applied before the translation.
		mMatrix.reset();
		mMatrix.postScale(mScaleFactor, mScaleFactor);
		mMatrix.postRotate(mRotationDegrees, scaledImageCenterX,
				scaledImageCenterY);
		mMatrix.postTranslate(x, y);

		this.setImageMatrix(mMatrix);

		// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// The product is clamped to the range 0.1 to 10; at 8, a step of 1.5 gives 12, which
			// is stored as 10.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
			return true;
		}
	}

	private class RotateListener extends
			RotateGestureDetector.SimpleOnRotateGestureListener {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			// Each callback subtracts the detector's delta, so rotation builds up over the
			// gesture.
			mRotationDegrees -= detector.getRotationDegreesDelta();
			return true;
		}
	}

	private class MoveListener extends
			MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			// Each callback adds the detector's focus delta to the stored focus point.
			PointF d = detector.getFocusDelta();
			mFocusX += d.x;
			mFocusY += d.y;
			return true;
		}
	}
}
