package com.quatelin.mobile.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

/**
 * Small view animations shared by the library and the app.
 */
public class AnimationUtils {

	/**
	 * Rotates the view around its centre from one angle to another and keeps the end angle.
	 * 
	 * @param view
	 * @param from Start angle in degrees.
	 * @param to End angle in degrees.
	 * @param duration In milliseconds.
	 */
	public static void rotateView(View view, float from, float to, int duration) {
		RotateAnimation rotate = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(duration);
		rotate.setFillAfter(true);
		view.startAnimation(rotate);
	}

	/**
	 * Shrinks the text view away, sets the new text and grows it back, each half taking the
	 * given duration.
	 * 
	 * @param view
	 * @param text
	 * @param duration In milliseconds.
	 */
	public static void scaleTextChange(final TextView view, final String text, final int duration) {
		view.animate().scaleX(0f).scaleY(0f).setDuration(duration).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
				view.animate().scaleX(1f).scaleY(1f).setDuration(duration);
			}
		});
	}
}
