/*
 * Draws a progress bar from two images: a container image and a bar whose width, or height when
 * vertical, is set to progress divided by max of the container's measured size. A global layout
 * listener reads the container size the first time the view is shown, and again after each
 * setVisibility call, then reapplies the stored progress. Because of this, setProgress calls made
 * before layout take effect once the sizes are known.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatelin.mobile.R;

public class ImageProgressBar extends RelativeLayout {

	private ImageView container = null;
	private ImageView bar = null;
	private int max = 100;
	private int progress = 0;
	private boolean vertical = false;
	/**
	 * True means the next layout in which the view is shown reads the container size again; both
	 * sizes stay at -1 until the first read.
	 */
	private boolean reobtainSize = true;
	private int containerHeight = -1;
	private int containerWidth = -1;
	
	public ImageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.imageprogressbar, this);
		
		container = (ImageView) findViewById(R.id.container);
		bar = (ImageView) findViewById(R.id.bar);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageProgressBar);
		container.setBackgroundDrawable(a.getDrawable(R.styleable.ImageProgressBar_containerDrawable));
		bar.setBackgroundDrawable(a.getDrawable(R.styleable.ImageProgressBar_barDrawable));
		vertical = a.getBoolean(R.styleable.ImageProgressBar_vertical, false);
		
		// Runs before max is read and before any size is measured. The layout listener calls
		// setProgress again with the stored value once the sizes exist.
		this.setProgress(a.getInt(R.styleable.ImageProgressBar_progress, 0));
		this.setMax(a.getInt(R.styleable.ImageProgressBar_max, 100));
		
		a.recycle();
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				if(isShown()) {
					// The container is measured at the first layout where it is shown and again
					// after setVisibility. In between, progress reuses the cached size.
					if(reobtainSize) {
						reobtainSize = false;
						containerHeight = container.getMeasuredHeight();
						containerWidth = container.getMeasuredWidth();
						setProgress(progress);
					}
				}
			}
		});
	}
	
	@Override
	public void setVisibility(int value) {
		// Marks the size for re-reading at the next layout where the bar is shown.
		reobtainSize = true;
		super.setVisibility(value);
	}
	
	/**
	 * Does not resize the bar; the new max is used from the next setProgress call.
	 */
	public void setMax(int max) {
		this.max = max;
	}
	
	public int getMax() {
		return max;
	}
	
	/**
	 * There is no setter that switches back; the new direction is used from the next setProgress
	 * call.
	 */
	public void setVertical() {
		this.vertical = true;
	}
	
	public boolean isVertical() {
		return this.vertical;
	}
		
	public int getProgress() {
		return progress;
	}

	/**
	 * Example: container 200 by 40, max 100, value 25 gives percent 0.25, so the bar becomes 50 by
	 * 40. When vertical, the same value makes the bar 200 by 10. The value must not be null, since
	 * it is unboxed.
	 */
	public void setProgress(Integer value) {
		progress = value;
		double percent = (double)value / max;
		
		if(vertical) {
			bar.getLayoutParams().height = (int)(containerHeight * percent);
			bar.getLayoutParams().width = containerWidth;
		}
		else {
			bar.getLayoutParams().width = (int)(containerWidth * percent);
			bar.getLayoutParams().height = containerHeight;
		}
		
		bar.requestLayout();
	}
	
	
}
