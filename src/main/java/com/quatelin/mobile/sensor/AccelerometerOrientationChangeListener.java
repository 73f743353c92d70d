/*
 * Callback that receives the orientation class, the previous and new angles, and a rotation.
 */
package com.quatelin.mobile.sensor;

public interface AccelerometerOrientationChangeListener {
	public void onOrientationChanged(AccelerometerOrientationChangeSensor.Orientation orientation,int previous,int newAngle,int rotation);
}
