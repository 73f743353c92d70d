/*
 * Keeps one shared accelerometer listener that evaluates every second event. It reduces the
 * reading to an angle via SensorUtils and flips ±90 on landscape-default devices. When the angle
 * changes, it derives an Orientation and a rotation and notifies every registered listener. All
 * state is static, so every caller shares one registration. start and stop are reference-counted,
 * while forceStop unregisters at once.
 */
package com.quatelin.mobile.sensor;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quatelin.mobile.Device;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.debug.Debug;

import java.util.Vector;

public class AccelerometerOrientationChangeSensor {

	/**
	 * Number of sensor events received between two orientation checks.
	 */
	private static final int SAMPLE_RATE = 2;
	
	public enum Orientation {LANDSCAPE,PORTRAIT}

	/**
	 * Duplicates are allowed and are notified once per add; remove drops only the first match.
	 */
	private static Vector<AccelerometerOrientationChangeListener> listeners = new Vector<AccelerometerOrientationChangeListener>();
	
	/**
	 * Set on the first start; until then it holds 0, which is not ORIENTATION_LANDSCAPE, so the
	 * portrait rules apply.
	 */
	private static int defaultDeviceOrientation = 0;
	
	/**
	 * Number of start calls not yet balanced by stop.
	 */
	private static int runRequests = 0;
	
	private static boolean registered = false;
	private static SensorManager sensorManager = null;
	
	private static Orientation lastOrientation = Orientation.PORTRAIT;
	private static int lastRotation = 0;
	/**
	 * -1 means no reading has been reported yet.
	 */
	private static int lastOrientationDegree = -1;
	/**
	 * Work with device orientation
	 */
	private static SensorEventListener orientationListener = new SensorEventListener() {

		// Cycles 0..SAMPLE_RATE-1, so with SAMPLE_RATE 2 only every second event is evaluated.
		int count = 0;
		int orientation = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// No op
		}

		public void onSensorChanged(SensorEvent event) {
			count++;
			if (count >= SAMPLE_RATE) {
				count = 0;

				/**
				 * Calculate the device orientation using the SensorUtils class.
				 * 
				 */
				orientation = SensorUtils.calculateDeviceOrientation(event);

				// On landscape-default devices ±90 are swapped, e.g. a reading of -90 is handled
				// as 90.
				if (defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (orientation == 90 || orientation == -90) {
						orientation *= -1;
					}
				}

				// A repeated angle sends no event, so listeners hear only changes.
				if (orientation != lastOrientationDegree) {
					
					//Calc rotation
					if (orientation == 90) {
						lastRotation = -90;
					} else if (orientation == -90) {
						lastRotation = 90;						
					} else if(orientation==180) {
						lastRotation = 180;
					} else if (orientation == 0) {
						lastRotation = 0;
					}
					
					// Calc orientation
					if (defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (orientation == 0 || orientation == 180 || orientation == -180 ) {
							lastOrientation = Orientation.LANDSCAPE;
						} else {
							lastOrientation = Orientation.PORTRAIT;
						}
						// This undoes the swap at the top for the rotation only, e.g. a raw -90
						// becomes 90, then -90, then 90 again, so the rotation still equals minus
						// the raw angle.
						if(orientation==90 || orientation == -90) {
							lastRotation = lastRotation * -1;
						}
					} else {
						if (orientation == 0 || orientation == 180 || orientation == -180) {
							lastOrientation = Orientation.PORTRAIT;
						} else {
							lastOrientation = Orientation.LANDSCAPE;
						}						
					}
					
					
					// On the first reading the previous angle is set to the new one, so the first
					// event reports previous equal to new.
					if(lastOrientationDegree==-1) lastOrientationDegree = orientation;

					// Send off orientation change event
					pushUpdate(orientation);

					// Remember the reported orientation
					lastOrientationDegree = orientation;

				}
			}
		}
	};

	/**
	 * Every call raises the count, and the listener is registered only when not already
	 * registered. The manager and default orientation are fetched once and cached, even across
	 * forceStop.
	 */
	public static void start() {
		runRequests++;
		if (!registered) {
			
			if(sensorManager == null) {
				sensorManager = (SensorManager) AndroidApplication.getContext().getSystemService(Activity.SENSOR_SERVICE);
				defaultDeviceOrientation = Device.getDeviceDefaultOrientation(AndroidApplication.getContext());
			}
			
			sensorManager.registerListener(orientationListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			registered = true;
		}
	}

	public static void stop() {
		// Extra stop calls at zero are ignored, and the listener is unregistered when the count
		// falls to zero.
		if(runRequests!=0) {
			runRequests--;
			if(runRequests<=0) {
				forceStop();
			}
		}
	}

	/**
	 * Unregisters whatever the count is and leaves runRequests unchanged.
	 */
	public static void forceStop() {
		sensorManager.unregisterListener(orientationListener);
		registered = false;
	}

	public static void addOrientationChangeListener(
			AccelerometerOrientationChangeListener listener) {
		listeners.add(listener);
	}

	public static void removeOrientationChangeListener(
			AccelerometerOrientationChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Re-sends the current state; before any reading it reports PORTRAIT, both angles 0 and
	 * rotation 0.
	 */
	public static void pushUpdate() {
		pushUpdate(lastOrientationDegree);
	}
	
	private static void pushUpdate(int orientation) {
		Debug.log("LASTROTATION: "+lastRotation);
		for (AccelerometerOrientationChangeListener listener : listeners) {
			// Uses -1 to mean no reading yet and reports it as 0.
			listener.onOrientationChanged(lastOrientation,lastOrientationDegree==-1 ? 0 : lastOrientationDegree,orientation==-1 ? 0 : orientation,lastRotation);
		}		
	}
}
