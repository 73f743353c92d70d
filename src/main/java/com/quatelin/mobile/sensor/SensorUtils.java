package com.quatelin.mobile.sensor;

import android.hardware.SensorEvent;

/**
 *
 * Utility functions for the built-in sensors
 */
public class SensorUtils {
    
	/**
	 * Shared across all callers; ambiguous readings repeat the last decided angle.
	 */
	private static int lastDegree = 0;
	
    /**
     * Calculate the device orientation based upon SensorEvent data.
     *
     * @param event A sensor event
     * @return the device display orientation in degrees
     */
    
    public static int calculateDeviceOrientation(SensorEvent event) {
        int rotation = 0;
        int x = Math.round(event.values[0]);
        
        int y = Math.round(event.values[1]);        
        
        // if the X value is near 0 I am going to assume the device is not rotated.
        if(x==0&&y==0) {
        	rotation = lastDegree;
        } else {  
            if( x <= 2 && x >= -2)  {
                // Upright needs y of at least 7 and upside down y of at most -7; a weak y in
                // between keeps the last angle as hysteresis.
                rotation = y>=7 ? 0 : y<=-7 ? 180 : lastDegree;
            }
            else if( x >= 8 && y >= -2 && y <= 2) {
                rotation = -90;
            }
            else if( x <= -8 && y >= -2 && y <= 2) {
                rotation = 90;
            }
            else {
                rotation = lastDegree;
            }        	
            lastDegree = rotation;
        }
        return rotation;
    }

}
