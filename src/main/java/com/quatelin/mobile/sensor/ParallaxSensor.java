/*
 * Keeps one shared gravity-sensor listener that low-pass filters each reading and scales it to
 * unit length. It turns the result into roll and pitch in degrees and takes the change since the
 * previous event. Each registered listener adds that change, times its own sensitivity, to its
 * running offsets and receives them together with the processed components. All state is static
 * and shared. start and stop are reference-counted, while forceStop unregisters at once.
 */
package com.quatelin.mobile.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quatelin.mobile.debug.Debug;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

public class ParallaxSensor {
	
	private static final int INTENSITY_BOTTOM = -180;
	
	private static final int INTENSITY_TOP = 180;
	
	
	/**
	 * Weight kept from the previous filtered value, e.g. gX 0 and a reading of 9.8 give 0.8*0 +
	 * 0.2*9.8 = 1.96.
	 */
	private static final double gravityFilterK = 0.8;
	
	/**
	 * Each entry wraps a caller's listener with its own sensitivity and accumulated offsets.
	 */
	private static Vector<InternalListener> listeners = new Vector<InternalListener>();
	private static SensorManager sensorManager = null;
	private static Sensor gravitySensor = null;
	
	private static int runRequests = 0;
	
	private static boolean registered = false;
	
    private static final DecimalFormat format = new DecimalFormat ("###.###");
	
	/**
	 * Filtered gravity components, rescaled to unit length at the end of each event and then mixed
	 * with the next raw reading.
	 */
	private static double gX = 0;
	private static double gY = 0;
	private static double gZ = 0;

	private static double roll = 0;
	private static double pitch = 0;
	/**
	 * Values from the previous event, used to turn angles into per-event deltas; the first event
	 * is measured from 0.
	 */
	private static double lastRoll = 0;
	private static double lastPitch = 0;
    
	private static double gSum = 0;
	private static double dgX = 0;
	private static double dgY = 0;
	
	private static double lastGY = 0;
	private static double lastGX = 0;
	private static double lastGZ = 0;
	
	/**
	 * Default for addListener(listener). Each wrapper copies it when added, so later changes do
	 * not affect listeners already added.
	 */
	private static double sensitivity = 3.0;
	
	/**
	 * Setup the parallax sensor
	 * @param context
	 */
	public static void start(Context context) {
		// The count rises even if setup then fails.
		runRequests++;
		if (registered)
			return;			
		try {	
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			sensorManager.registerListener(gravityListener, gravitySensor,SensorManager.SENSOR_DELAY_GAME);				
			
			Debug.log("ParallaxSensor Started");
			Debug.log("  Resolution:     "+gravitySensor.getResolution());
			Debug.log("  MinDelay:       "+gravitySensor.getMinDelay());
			Debug.log("  MaxRange:       "+gravitySensor.getMaximumRange());
			Debug.log("  GravityFilterK: "+gravityFilterK);
		} catch(Exception e) {
			Debug.log("Parallax Sensor Issue: ",e);
		}
	}
	
	public static void stop() {
		// Extra stop calls at zero are ignored, and the listener is unregistered when the count
		// reaches zero.
		if(runRequests!=0) {
			runRequests--;
			if(runRequests<=0) {
				forceStop();
			}
		}
	}
	
	public static void setSensitivity(double sense) {
		sensitivity = sense;
	}
	public static double getSensitivity() {
		return sensitivity;
	}

	public static void addListener(ParallaxSensorListener listener) {
		addListener(listener,sensitivity);
	}
	/**
	 * Each call adds a new wrapper, so a listener added twice is notified twice with separate
	 * offsets.
	 */
	public static void addListener(ParallaxSensorListener listener,double sensitivity) {
		listeners.add(new InternalListener(listener,sensitivity));
	}
	/**
	 * Removes every wrapper whose listener is the same object (==), not merely equal.
	 */
	public static void removeListener(ParallaxSensorListener listener) {
		for(Iterator<InternalListener> it = listeners.iterator();it.hasNext();) {
			InternalListener l = it.next();
			if(l.listener==listener) it.remove();
		}
	}
	
	private static class InternalListener {
		public ParallaxSensorListener listener = null;
		/**
		 * Overwritten by the constructor.
		 */
		public double sensitivity = ParallaxSensor.sensitivity;
		
		/**
		 * Offsets start at 0 and only ever change by the scaled deltas.
		 */
		public double offsetX = 0;
		public double offsetY = 0;

		public InternalListener(ParallaxSensorListener listener,double sensitivity) {
			this.listener = listener;
			this.sensitivity = sensitivity;
		}
	}
	
	/**
	 * Unregisters whatever the count is and leaves runRequests unchanged.
	 */
	public static void forceStop() {
		Debug.log("ParallaxSensor stopped");
		sensorManager.unregisterListener(gravityListener);
		registered = false;
	}

	/**
	 * Work with device gravity
	 */
	private static SensorEventListener gravityListener = new SensorEventListener() {
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// No op
		}

		public void onSensorChanged(SensorEvent event) {				
			
			gX = (gravityFilterK * gX) + ((1.0 - gravityFilterK) * event.values[0]);
			gY = (gravityFilterK * gY) + ((1.0 - gravityFilterK) * event.values[1]);
			gZ = (gravityFilterK * gZ) + ((1.0 - gravityFilterK) * event.values[2]);
			
			roll = Math.atan2(gX, gZ) * 180 / Math.PI;
	        pitch = Math.atan2(gY, Math.sqrt((gX * gX) + (gZ * gZ))) * 180 / Math.PI;
	        
	        // A zero-length vector is left unscaled to avoid dividing by zero.
	        gSum = Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));
	        if(gSum!=0) {
	        	gX = gX / gSum;
	        	gY = gY / gSum;
	        	gZ = gZ / gSum;
	        }
	        
	        // gZ becomes its absolute value with a floor of 0.07. This keeps roll within about ±86
	        // degrees (atan2(1, 0.07)) instead of wrapping toward ±180 when the device tips past
	        // vertical.
	        if(gZ<0) gZ = gZ * -1;
	        if(gZ<0.07) gZ = 0.07;
	        if(gZ!=0) roll = Math.atan2(gX, gZ) * 180 / Math.PI;	        
	        // Because gZ is at least 0.07 here, this length is never 0, so the pitch below is
	        // always recomputed.
	        pitch = Math.sqrt((gX * gX) + (gZ * gZ));
	        if(pitch!=0) pitch = Math.atan2(gY, pitch) * 180 / Math.PI;
	        
	        dgX = roll-lastRoll;
	        dgY = pitch-lastPitch;
	        lastRoll = roll;
	        lastPitch = pitch;
	        
	        for(InternalListener listener : listeners) {
	        	
	        	// X follows roll and Y moves opposite to pitch, e.g. a 2 degree roll increase at
	        	// sensitivity 3 adds 6 to offsetX.
	        	listener.offsetX += dgX*listener.sensitivity;
	        	listener.offsetY -= dgY*listener.sensitivity;	
	        	
	        	listener.listener.onOrientationChanged(listener.offsetX, listener.offsetY);
		        // The components passed here are the normalized, clamped values, not the event's
		        // raw readings.
		        listener.listener.onRawData(gX, gY, gZ, roll, pitch);
	        
	        }
	        
		}
	};
}
