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
        Animator animator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The target is null, so the caller must call setTarget on a view before starting. It
            // starts 1000 pixels below the view's resting position and ends at zero offset.
            animator = ObjectAnimator.ofFloat(null, "translationY",
                    new float[]{1000, 0});
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
        }
        return animator;
    }

    /**
     * Animator used to move a view partially off the bottom of the screen so that it is not visible. The animator is not started.
     * @return
     */
    @SuppressWarnings("deprecation")
	public static final Animator getListDisappearingAnimator() {
        Animator animator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animator = ObjectAnimator.ofFloat(null, "translationY",
                    new float[]{0, 1000});
            animator.setDuration(1000);
            // Accelerating, the mirror of the decelerating appearance animator, so the view speeds
            // up as it leaves.
            animator.setInterpolator(new AccelerateInterpolator());
        }
        return animator;
    }


}
