package com.quatelin.mobile.support.gui.views.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a menu (the first child) under the content (the second child). Showing the menu slides
 * the content to the right by the menu's share of the width; a horizontal swipe opens or closes
 * it while sliding is enabled. Both children are in the view tree from the start.
 */
public class SlidingMenu extends FrameLayout {
	/**
	 * Share of this view's width the content moves aside for the menu.
	 */
	private static final float MENU_SHARE = 0.8f;
	/**
	 * Duration of the slide, in milliseconds.
	 */
	private static final int SLIDE_DURATION = 250;

	public interface OnCloseListener {
		void onClose();
	}

	private boolean menuShowing = false;
	private boolean slidingEnabled = true;
	private OnCloseListener closeListener = null;
	private float downX = 0;
	private float downY = 0;
	private int touchSlop = 0;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// While invisible, the menu neither draws nor takes touches behind the content.
		getMenu().setVisibility(View.INVISIBLE);
	}

	public void showMenu() {
		if(!menuShowing) {
			menuShowing = true;
			getMenu().setVisibility(View.VISIBLE);
			// The slide distance uses the width at the time of the call. Before layout that width
			// is 0.
			getContent().animate().translationX(getWidth() * MENU_SHARE).setDuration(SLIDE_DURATION);
		}
	}

	public void showContent() {
		if(menuShowing) {
			menuShowing = false;
			// The menu is hidden only when the slide ends, and only if it was not reopened during
			// the slide.
			getContent().animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					if(!menuShowing) {
						getMenu().setVisibility(View.INVISIBLE);
					}
				}
			});
			
			// The listener is told as the slide starts, not when it ends.
			if(closeListener != null) {
				closeListener.onClose();
			}
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/**
	 * Takes over the touches once they form a horizontal swipe; a tap on the content beside an
	 * open menu closes it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(!slidingEnabled) {
			return false;
		}
		
		// getAction is not masked, so multi-pointer actions fall through to false.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			
			// A down on the strip of content still visible beside the open menu is taken here, so
			// the tap closes the menu instead of reaching the content.
			return menuShowing && downX > getContent().getTranslationX();
		}
		case MotionEvent.ACTION_MOVE: {
			float dx = event.getX() - downX;
			
			// The swipe is taken only past the touch slop, and only when it is more horizontal
			// than vertical.
			return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY);
		}
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(slidingEnabled && (event.getAction() == MotionEvent.ACTION_UP)) {
			float dx = event.getX() - downX;
			
			if(dx > touchSlop) {
				showMenu();
			}
			else if(dx < -touchSlop || menuShowing) {
				showContent();
			}
		}
		
		// Returning true keeps the rest of the gesture coming while sliding is enabled.
		return slidingEnabled;
	}

	private View getMenu() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}
}
