package com.quatelin.mobile.gui.gestures;

import android.view.ScaleGestureDetector;

import com.quatelin.mobile.debug.Debug;

/**
 * Extension of SimpleOnScaleGestureListener
 * Basically translates scale changes to a scale factor between the set max and min values
 * 
 *
 */
public abstract class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    /**
     * scaleFactor starts at 1 so the first detector ratio multiplies from an unscaled state.
     */
    private float min = 0, max = 10, scaleFactor = 1f, minScaleFactor = 0;
    /**
     * Starts at 0, so the first reading that differs from 0 fires onScale(float).
     */
    private float lastValue = 0;
    private float sensitivity = 2.0f;
    private boolean roundValues = false;

    /**
     * 
     * @param max Maximum allowed scale
     */
    public void setMax(float max) {
        this.max = max;
    }

    /**
     * 
     * @param min Minimum allowed scale
     */
    public void setMin(float min) {
        this.min = min;
    }
    
    public float getMax() {
        return max;
    }
    
    public float getMin() {
        return min;
    }
    
    /**
     * If set, round scale to nearest int
     * @param val
     */
    public void roundValues(boolean val) {
        roundValues = val;
    }
    
    public boolean isRoundingValues() {
        return roundValues;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean change = false;

        // A zero factor would stay zero under multiplication, so it is reset to 1 first.
        if (scaleFactor == 0) {
            scaleFactor = 1;
        }
        
        // Accumulates the detector's per-event ratio, e.g. 1.0 * 1.5 * 1.2 = 1.8, then clamps to
        // [min, max].
        scaleFactor *= detector.getScaleFactor();
        scaleFactor = Math.max(min, Math.min(scaleFactor, max));

        // Once the minimum has been reached, the factor is not allowed to drop below the value
        // recorded at that moment.
        if (scaleFactor < minScaleFactor) {
            scaleFactor = minScaleFactor;
        }

        float reading = scaleFactor;
        if (roundValues) {
            // With rounding on, a factor of 2.4 reads as 2.0, so small movements produce no
            // callback until the rounded value changes.
            reading = Math.round(reading);
        }

        Debug.log("SF: " + scaleFactor + " Scale: " + reading + " Detector: " + detector.getScaleFactor());

        // The subclass is called only when the reported value changes, and only then is true
        // returned.
        if (reading != lastValue) {
            change = true;

            if (reading == min) {
                minScaleFactor = scaleFactor;
            }
            lastValue = reading;

            onScale(reading);
        }

        return change;
    }
    
    /**
     * Abstract on scale function updates scaleFactor to have value between the min and max
     * @param scaleFactor between min and max
     */
    public abstract void onScale(float scaleFactor);

    /**
     * Abstract click function, user is responsible for distinguishing clicks from scales
     */
    public abstract void onClick();
}
