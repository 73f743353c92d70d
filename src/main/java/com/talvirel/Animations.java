package com.talvirel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * This class provides methods for building common animations used in the app.
 */
public class Animations {

    /**
     * Animator used to slide a view up from below the bottom of the screen into place. The animator is not started.
     * @return
     */
    @SuppressWarnings("deprecation")
	public static final Animator getListAppearanceAnimator() {
        // Returns null below Honeycomb, where ObjectAnimator is unavailable; callers must check
        // for null before using the result.
        Animator mAnimator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The target is null, so the caller must call setTarget on a view before starting. It
            // starts 1000 pixels below the view's resting position and ends at zero offset.
            mAnimator = ObjectAnimator.ofFloat(null, "translationY",
                    new float[]{1000, 0});
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new DecelerateInterpolator());
        }
        return mAnimator;
    }

    /**
     * Animator used to move a view partially off the bottom of the screen so that it is not visible. The animator is not started.
     * @return
     */
    @SuppressWarnings("deprecation")
	public static final Animator getListDisappearingAnimator() {
        Animator mAnimator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAnimator = ObjectAnimator.ofFloat(null, "translationY",
                    new float[]{0, 1000});
            mAnimator.setDuration(1000);
            // Accelerating, the mirror of the decelerating appearance animator, so the view speeds
            // up as it leaves.
            mAnimator.setInterpolator(new AccelerateInterpolator());
        }
        return mAnimator;
    }


}
