package com.quatelin.mobile.gui.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Detects drags of one or more fingers and reports how far the focus point (the mean of the
 * pointers down) moved since the last move the listener accepted.
 * 
 * @see SimpleOnMoveGestureListener
 * 
 */
public class MoveGestureDetector {
    private SimpleOnMoveGestureListener listener = null;
    private PointF previousFocus = null;
    /**
     * The same PointF is overwritten on every move. Callers must copy it to keep a value.
     */
    private PointF focusDelta = new PointF();

    /**
     * Default Constructor
     * @param context
     * @param listener receives {@link SimpleOnMoveGestureListener#onMove(MoveGestureDetector)}
     */
    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger shifts the mean. Resetting the baseline keeps that shift from being
                // reported as a drag.
                previousFocus = focus(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The focus moves to the pointers left down, which is not a drag.
                previousFocus = focus(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // previousFocus stays null until a finger goes down and again after up or cancel,
                // so no moves are reported then.
                if (previousFocus != null) {
                    PointF current = focus(event, -1);
                    focusDelta.set(current.x - previousFocus.x, current.y - previousFocus.y);
                    // The listener must not be null.
                    handled = listener.onMove(this);

                    // A move the listener declines keeps adding up until one is accepted.
                    if (handled) {
                        previousFocus = current;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                previousFocus = null;
                break;
        }
        return handled;
    }

    /**
     * @return how far the focus point moved, in pixels, during the reported move
     */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    /**
     * Mean position of the pointers in the event, leaving out the pointer at index skip
     */
    private static PointF focus(MotionEvent event, int skip) {
        // count is never 0 here: a POINTER_UP event still lists at least two pointers, and every
        // other event lists at least one.
        float x = 0, y = 0;
        int count = 0;

        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        return new PointF(x / count, y / count);
    }

    /**
     * Listener to extend; a move is accepted when onMove returns true
     */
    public static class SimpleOnMoveGestureListener {
        /**
         * The default declines every move, so the delta keeps growing from the last accepted
         * focus.
         */
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }
}
