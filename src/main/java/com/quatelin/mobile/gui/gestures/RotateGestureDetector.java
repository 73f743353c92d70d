package com.quatelin.mobile.gui.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotations and reports the change, in degrees, of the angle of the line
 * through the first two pointers since the last rotation the listener accepted. Counterclockwise
 * turns on screen are positive.
 * 
 * @see SimpleOnRotateGestureListener
 * 
 */
public class RotateGestureDetector {
    private SimpleOnRotateGestureListener listener = null;
    /**
     * NaN while fewer than two pointers are down
     */
    private double previousAngle = Double.NaN;
    private float rotationDelta = 0;

    /**
     * Default Constructor
     * @param context
     * @param listener receives {@link SimpleOnRotateGestureListener#onRotate(RotateGestureDetector)}
     */
    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger gives a line. ACTION_DOWN brings one pointer, so
                // previousAngle stays NaN.
                previousAngle = angle(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Another pair of fingers may remain; its line starts a new rotation.
                previousAngle = angle(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!Double.isNaN(previousAngle)) {
                    double current = angle(event, -1);
                    // Kept within -180..180 so crossing the negative x axis is not a full turn.
                    double delta = Math.IEEEremainder(previousAngle - current, 360);
                    // For example, going from 170 to -170 gives 340, which becomes -20: a 20
                    // degree clockwise turn.
                    rotationDelta = (float) delta;
                    handled = listener.onRotate(this);

                    if (handled) {
                        // A declined rotation keeps adding up from the last accepted angle.
                        previousAngle = current;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                previousAngle = Double.NaN;
                break;
        }
        return handled;
    }

    /**
     * @return degrees turned during the reported rotation, counterclockwise positive
     */
    public float getRotationDegreesDelta() {
        return rotationDelta;
    }

    /**
     * Screen angle in degrees of the line from the first to the second pointer, leaving out the
     * pointer at index skip; NaN if fewer than two pointers remain
     */
    private static double angle(MotionEvent event, int skip) {
        // With skip = 0 the pair is pointers 1 and 2. With skip = 1 it is 0 and 2. With any other
        // skip, including -1, it is 0 and 1.
        int first = (skip == 0) ? 1 : 0;
        int second = (skip == 0 || skip == 1) ? 2 : 1;

        // NaN here stops rotation reports until another finger comes down.
        if (second >= event.getPointerCount()) {
            return Double.NaN;
        }
        // Screen y grows downward, so this angle increases clockwise on screen. That is why the
        // delta is previous minus current.
        return Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
    }

    /**
     * Listener to extend; a rotation is accepted when onRotate returns true
     */
    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }
}
