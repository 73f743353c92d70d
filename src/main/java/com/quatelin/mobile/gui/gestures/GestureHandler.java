package com.quatelin.mobile.gui.gestures;

/**
 * Provides basic interface for GestureListeners to attach to
 * GestureHandlers
 * 
 * @see GestureListener
 * 
 */
public interface GestureHandler {
    /**
     * Adds a {@code GestureListener} to this handler. These listeners are
     * notified when a scale gesture is detected
     * 
     * @param listener
     */
    void addGestureListener(GestureListener listener);

    /**
     * Removes a {@code GestureListener} from this handler
     * 
     * @param listener
     */
    void removeGestureListener(GestureListener listener);
}
