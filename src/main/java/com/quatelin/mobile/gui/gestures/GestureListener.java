package com.quatelin.mobile.gui.gestures;

/**
 * Implements a callback interface to enable the monitoring of gestures
 * 
 * 
 */
public interface GestureListener {
    /**
     * Callback for scale gestures; handlers notify listeners through these three hooks.
     */
    void onScaleStart();

    void onScale();

    void onScaleEnd();

}
