package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quatelin.mobile.R;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.sensor.ParallaxSensor;
import com.quatelin.mobile.sensor.ParallaxSensorListener;

/**
 * Image view drawn larger than its parent and shifted by orientation data from ParallaxSensor;
 * positions are clamped so the image always covers the parent.
 */
public class ParallaxBackground extends ImageView {

	//The amount oversize the image is
	private float enlargement = 1.35f;
	
	//The sensitivity of the parallax effect
	private float sensitivity = 2.0f;

	//The translation offset for this view
	private int xOffset = 0;
	private int yOffset = 0;

	//The size of this view
	private int myWidth  = -1;
	private int myHeight = -1;
	
	//The size of the parent view
	private int parentHeight = -1;
	private int parentWidth  = -1;

	private boolean connected = false;
	private boolean enabled   = true;
	private boolean paused    = false;

	//The sensor listening to the parallax effect
	private ParallaxSensorListener listener = new ParallaxSensorListener() {
		@Override
		public void onOrientationChanged(double xAxis, double yAxis) {
			// setX and setY need API level 11, so on older platforms the view never moves.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && enabled && !paused){
				ParallaxBackground.this.setX((float)xAxis);
				ParallaxBackground.this.setY((float)yAxis);
			}
		}

		@Override
		public void onRawData(double xAxis, double yAxis, double zAxis, double roll, double pitch) {
		}

	};

	public ParallaxBackground(Context context) { super(context); }
	public ParallaxBackground(Context context, AttributeSet attrs) { super(context, attrs); loadConfig(attrs); }
	public ParallaxBackground(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); loadConfig(attrs); }

	public void enable(){ this.enabled = true; }
	/**
	 * The reset is posted so it runs on the UI thread; setX(0) and setY(0) go through the clamping
	 * below, so the image returns to its centered offset, not to the raw origin.
	 */
	public void disable(){ this.enabled = false; post(new Runnable(){ public void run(){ setY(0); setX(0); }}); }
	@Override
	public boolean isEnabled(){ return this.enabled; }
	
	public void pause(boolean val){ this.paused = val; }
	public boolean isPaused(){ return this.paused; }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Every attached instance adds its listener and starts the sensor; detaching removes it
		// and stops the sensor again.
		ParallaxSensor.addListener(this.listener, this.sensitivity);
		ParallaxSensor.start(this.getContext());
		this.connected = true;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ParallaxSensor.removeListener(this.listener);
		ParallaxSensor.stop();
		this.connected = false;
	}

	/* Keeps the image's aspect ratio and sizes this view according to the oversize.
	 * The size is computed once, on the first measure pass that has an image.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The sizes are cached, so later changes to the parent size, background or enlargement
		// have no effect once the first pass with an image has run.
		if(this.parentHeight == -1 || this.parentWidth == -1){
			//Grab the size of the parent
			this.parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			this.parentWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
		
			//Grab the image
			int width  = this.myWidth;
			int height = this.myHeight;
			Drawable image = getBackground();

			// The aspect ratio math below divides by the intrinsic height, so a zero height falls
			// back to the default measure and the next pass tries again.
			if(image == null || image.getIntrinsicHeight() == 0){
				Debug.log("Image is null or size is 0");

				this.parentHeight = -1;
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			/* Size the image so the longer edge of the parent is matched while keeping
			 * the image's aspect ratio, then scale it by the enlargement factor. The offsets
			 * center the oversized image over the parent.
			 */
			if(parentHeight > parentWidth){
				// Portrait example: a 1000 high parent at 1.35 gives height 1350, and a 400x300
				// image then gives width 1350*400/300 = 1800.
				height = (int)(View.MeasureSpec.getSize(heightMeasureSpec) * this.enlargement);
				width  = height * image.getIntrinsicWidth() / image.getIntrinsicHeight();
			}else if(parentHeight < parentWidth){
				width  = (int)(View.MeasureSpec.getSize(widthMeasureSpec) * this.enlargement);
				height = width * image.getIntrinsicHeight() / image.getIntrinsicWidth();
			}else{
				//Square parent: scale both edges
				width  = (int)(View.MeasureSpec.getSize(widthMeasureSpec) * this.enlargement);
				height = (int)(View.MeasureSpec.getSize(heightMeasureSpec) * this.enlargement);
			}
			
			this.myWidth  = width;
			this.myHeight = height;

			// Half the overflow, so subtracting it in setX and setY centers the image: 1800 wide
			// over a 600 parent gives an offset of 600.
			this.xOffset = (width - this.parentWidth) / 2;
			this.yOffset = (height - this.parentHeight) / 2;
		}
		
		setMeasuredDimension(this.myWidth, this.myHeight);
	}
	
	@Override
	public void setX(float xAxis){
		// The sensor value is relative to the centered position; the result is kept between
		// parentWidth - myWidth and 0 so no gap shows on either edge.
		xAxis = xAxis - this.xOffset;
		
		if(this.myWidth + xAxis < this.parentWidth){
			xAxis = this.parentWidth - this.myWidth;
		}
		
		super.setX((xAxis > 0) ? 0 : xAxis);
	}
	
	@Override
	public void setY(float yAxis){
		// Same clamping as setX, vertically: the result stays between parentHeight - myHeight and
		// 0.
		yAxis = yAxis - this.yOffset;
		
		if(this.myHeight + yAxis < this.parentHeight){
			yAxis = this.parentHeight - this.myHeight;
		}
		
		super.setY((yAxis > 0) ? 0 : yAxis);
	}


	public void setOversizeAmount(float scale){ 
		// Values below 1 are read as a fraction to add, so 0.35 becomes 1.35; values above 10 map
		// to 1 + 100/scale, so 20 becomes 6.
		if(scale < 1){ scale += 1; }
		this.enlargement = (scale > 10) ? 1 + (100 / scale) : scale; //large values make the image too big, this transforms this amount
	}
	public float getOversizeAmount(){ return this.enlargement; }

	public void setSensitivity(float sens){ 
		this.sensitivity = sens; 
		
		// The sensor takes sensitivity only when a listener is added, so a connected view
		// re-registers to apply the new value.
		if(this.connected){
			ParallaxSensor.removeListener(this.listener);
			ParallaxSensor.addListener(this.listener, this.sensitivity);
		}
	}
	public float getSensitivity(){ return this.sensitivity; }
	
	private void loadConfig(AttributeSet attrs){
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ParallaxBackground);

		// Attributes are applied only when present so the field defaults stay in place otherwise.
		if(a.hasValue(R.styleable.ParallaxBackground_oversize))
			this.setOversizeAmount(a.getFloat(R.styleable.ParallaxBackground_oversize, this.enlargement));
		if(a.hasValue(R.styleable.ParallaxBackground_sensitivity))
			this.setSensitivity(a.getFloat(R.styleable.ParallaxBackground_sensitivity, this.sensitivity));
		
		a.recycle();
	}

}
