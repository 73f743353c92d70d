package com.quatelin.mobile.sensor;

public interface ParallaxSensorListener {

	/**
	 * This Listener method provides the processed data which should be used to animate user interfaces.
	 * 
	 * @param x
	 * @param y
	 */
	public void onOrientationChanged(double x,double y);

	
	/**
	 * Provides raw data from the sensor.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @param roll
	 * @param pitch
	 */
	public void onRawData(double x,double y,double z,double roll,double pitch);
	
}
