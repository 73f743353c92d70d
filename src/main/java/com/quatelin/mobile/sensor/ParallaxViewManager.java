package com.quatelin.mobile.sensor;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.quatelin.mobile.debug.Debug;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Controller which connects {@link ParallaxSensor} to {@link View}. To connect a view
 * you must {@link #addView(View)}. You also must prepare and start the service by calling
 * {@link #start(Context)}.
 *
 */
public class ParallaxViewManager {

	/**
	 * Initial sensitivity be modified to taste
	 */
	private float sensitivity = 2f;
	
	/**
	 * When true the views move against the tilt direction.
	 */
	private boolean reverse = true;
	
	private List<ParallaxView> views =  new Vector<ParallaxView>();
	
	private ParallaxSensorListener listener = new ParallaxSensorListener () {

		@Override
		public void onOrientationChanged(double x, double y) {
			if(reverse) {
				for(ParallaxView view : views) {
					// Views are skipped until their base position has been captured after layout.
					if(view.ready) {
						view.view.setX((float) (view.baseX+(x*-1)));
						view.view.setY((float) (view.baseY+(y*-1)));
					}
				}
			} else {
				for(ParallaxView view : views) {
					if(view.ready) {
						view.view.setX((float) (view.baseX+(x)));
						view.view.setY((float) (view.baseY+(y)));
					}
				}
			}
		}

		@Override
		public void onRawData(double x, double y, double z, double roll,double pitch) {
		}
	};
	
	public ParallaxViewManager() {
		super();
	}
	
	public ParallaxViewManager(float sensitivity) {
		super();
		setSensitivity(sensitivity);
	}
	
	public ParallaxViewManager(float sensitivity,boolean reverse) {
		super();
		setSensitivity(sensitivity);
		setReverse(reverse);
	}
	
	public float getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(float sensitivity) {
		this.sensitivity = sensitivity;
	}
	
	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
	/**
	 * Starts all the {@link ParallaxSensor} services and prepares all attached {@link View}s. 
	 * 
	 * @param context
	 */
	public void start(Context context) {
		// View.setX/setY exist only from API 11, so older devices get no listener, although the
		// sensor still starts.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			ParallaxSensor.addListener(listener, sensitivity);
		}
		for(ParallaxView view : views) {
			view.prepare();
		}
		ParallaxSensor.start(context);
	}
	
	/**
	 * Stops all the {@link ParallaxSensor} services and moves all children back to their
	 * base positions.
	 * 
	 */
	public void stop() {
		stop(true);
	}
	
	/**
	 * Stops all the {@link ParallaxSensor} services and moves all children back to their
	 * base positions. The reset flag is currently not used.
	 * 
	 * @param reset
	 */
	public void stop(boolean reset) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			ParallaxSensor.removeListener(listener);
		}
		ParallaxSensor.stop();
		// Resets the views to their base positions; this only works for views already marked
		// ready.
		listener.onOrientationChanged(0, 0);
	}
	
	
	/**
	 * Add a view to be used with the {@link ParallaxSensor}
	 * 
	 * @param view
	 */
	public void addView(View view) {
		views.add(new ParallaxView(view));
	}
	
	/**
	 * Remove view from ParallaxViewManager
	 * 
	 * @param view
	 */
	public void removeView(View view) {
		for(Iterator<ParallaxView> it = views.iterator();it.hasNext();) {
			ParallaxView l = it.next();
			if(l.view==view) it.remove();
		}
	}
	
	/**
	 * Remove all views from ParallaxViewManager
	 */
	public void removeAllViews() {
		views.clear();
	}
	
	private static class ParallaxView {
		public View view;
		public int baseX;
		public int baseY;
		public boolean ready = false;
		
		public ParallaxView(View view) {
			this.view=view;
			prepare();
		}
		
		public void prepare() {
			ready = false;
			// Posting defers the read until the view is laid out, since getLeft/getTop are 0
			// before layout.
			this.view.post(new Runnable(){
				public void run() {
					baseX = view.getLeft();
					baseY = view.getTop();
					Debug.log("VIEW BASE: "+baseX+" x "+baseY);
					ready = true;
				}
			});
		}
	}
	
}
