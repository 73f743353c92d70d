/*
 * Wraps the platform scale detector so that a touch ending without a second finger is reported to
 * the listener as a click. All other events, including the release after a multi-finger gesture,
 * go to scale detection.
 */
package com.quatelin.mobile.gui.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Extends Google's ScaleGestureDetector
 * Adds support for detecting clicks
 * 
 * @see PinchZoomListener
 * 
 *
 */
public class PinchZoomDetector extends ScaleGestureDetector {
    private PinchZoomListener listener = null;
    private boolean fingerDown = false;
    /**
     * Set when a second pointer goes down and cleared on the next final up, so the release that
     * ends a pinch is not taken as a click.
     */
    private boolean multiFinger = false;

    /**
     * Default Constructor
     * @param context
     * @param listener {@link PinchZoomListener} to capture events
     */
    public PinchZoomDetector(Context context, PinchZoomListener listener) {
        super(context, listener);
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean captured = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                multiFinger = true;
                break;
            case MotionEvent.ACTION_UP:
                if (multiFinger) {
                    multiFinger = false;
                } else if (listener != null) {
                    captured = true;
                    listener.onClick();
                }
                break;
        }

        if (!captured) {
            captured = super.onTouchEvent(event);
        }
        return captured;
    }

}
