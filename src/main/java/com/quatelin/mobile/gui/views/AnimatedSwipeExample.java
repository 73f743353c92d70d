/*
 * Plays a repeating slide of this view in one of four directions as a hint to swipe that way. The
 * animation is started and stopped only through the overridden setVisibility. Construction, a
 * direction change and becoming visible all restart it there. When a finite run ends, the view
 * hides itself.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quatelin.mobile.R;

/**
 * Simple View Animation that moves some image or text from left to right, bottom to top type thing,
 * thus offering the user to swipe that way.
 * 
 * 
 *
 */
public class AnimatedSwipeExample extends View {
	private int distance = 150;
	private long duration = 1000;
	private int count = 0;
	private SwipeDirection direction = SwipeDirection.LEFT_TO_RIGHT;
	

	public AnimatedSwipeExample(Context context, AttributeSet attr) {
		super(context,attr);
		initialize(attr);

		// Unless the layout hides the view, this runs setVisibility(VISIBLE) once, which starts
		// the animation built from the loaded attributes.
		if ( this.getVisibility() == View.VISIBLE ) {
			this.setVisibility(View.VISIBLE);
		}
	}
	
	public AnimatedSwipeExample(Context context) {
		this(context, null);
	}
	
	@Override
	public void setVisibility(int v) {
		switch (v) {
		case View.VISIBLE:
			startAnimation(getAnimation(direction));
			break;
		case View.INVISIBLE:
		case View.GONE:
			clearAnimation();
			break;
		default:
			break;
		
		}
		super.setVisibility(v);
	}
	
	public void setDirection(SwipeDirection direction) {
		this.direction = direction;
		if ( getVisibility() == View.VISIBLE ) {
			// Going invisible then visible clears the running animation and starts a new one in
			// the new direction.
			this.setVisibility(View.INVISIBLE);
			this.setVisibility(View.VISIBLE);
		}
	}

	public SwipeDirection getDirection() {
		return direction;
	}
	
	public void setDistance(int val) {
		distance = val;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public void setDuration(long time) {
		duration = time;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setRepeatCount(int count) {
		this.count = count;
	}
	
	public int getRepeatCount() {
		return count;
	}
	
	private Animation getAnimation(SwipeDirection direction) {
		TranslateAnimation trans = null;
		switch (direction) {
		case LEFT_TO_RIGHT:
			trans = new TranslateAnimation(0,distance,0,0);
			break;
		case TOP_TO_BOTTOM:
			trans = new TranslateAnimation(0,0,0,distance);
			break;
		case RIGHT_TO_LEFT:
			trans = new TranslateAnimation(0,-1 * distance,0,0);
			break;
		case BOTTOM_TO_TOP:
			trans = new TranslateAnimation(0,0,0,-1 * distance);
			break;
		}
		
		trans.setDuration(duration);
		trans.setRepeatMode(Animation.RESTART);
		// A count of zero or less means repeat forever; a count of 3 gives one run plus three
		// repeats, after which onAnimationEnd fires.
		if ( count <= 0 ) {
			trans.setRepeatCount(Animation.INFINITE);
		} else {
			trans.setRepeatCount(count);
		}
		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the view once a finite run completes, which in turn clears the animation
				// through the overridden setVisibility.
				setVisibility(GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}			
		});
		
		return trans;
	}
	
	private void initialize(AttributeSet attrs) {
		if ( attrs != null ) {
			TypedArray config = getContext().obtainStyledAttributes(attrs,R.styleable.AnimatedSwipeExample);
	        final int count = config.getIndexCount();
	        for ( int i = 0; i < count; i++ ) {
	            int attr = config.getIndex(i);
	            if (attr == R.styleable.AnimatedSwipeExample_direction ) {
	            	// The attribute's int is used as an index into SwipeDirection, so 0 is
	            	// LEFT_TO_RIGHT and 3 is BOTTOM_TO_TOP.
	            	setDirection(SwipeDirection.values()[config.getInt(attr,0)]);
	            } else if ( attr == R.styleable.AnimatedSwipeExample_distance ) {
	            	// getDimension converts the value to pixels and the cast drops the fraction,
	            	// so 150.7 becomes 150.
	            	setDistance((int)config.getDimension(attr, 0));
	            } else if ( attr == R.styleable.AnimatedSwipeExample_duration ) {
	            	setDuration(config.getInt(attr, 0));
	            } else if ( attr == R.styleable.AnimatedSwipeExample_repeatCount ) {
	            	setRepeatCount(config.getInt(attr, 0));
	            }
	        }
	
	        config.recycle();
		}
	}
	public enum SwipeDirection {
		LEFT_TO_RIGHT, 
		TOP_TO_BOTTOM, 
		RIGHT_TO_LEFT, 
		BOTTOM_TO_TOP;
	}
}
