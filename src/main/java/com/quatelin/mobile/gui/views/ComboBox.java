/*
 * Implements a drop-down picker: a button that shows the selected entry's text, and a scrolling
 * list of items that opens either inside this layout or in a PopupWindow. initialize reads the XML
 * attributes, builds items from an entries array and applies the starting selection. Item clicks
 * go through attachListener to setSelected, toggleDropDown and the optional
 * OnItemSelectedListener. selectedIndex, dropDownShown and the child order of dropDownList are
 * shared state: a child's position is its item index, and setSelected swaps children in place
 * between the normal and the selected item layout.
 */
package com.quatelin.mobile.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quatelin.mobile.R;
import com.quatelin.mobile.debug.Debug;

public class ComboBox extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Receives the ComboBox itself as v, not the clicked item view, together with the item's
	 * position.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(View v, int position);
	}
	
	/**
	 * Picked from the integer attribute value by ordinal, so 0 is IN_PLACE and 1 is FLOATING.
	 */
	public static enum DropdownStyle {
		IN_PLACE,
		FLOATING
	}
	
	/**
	 * Picked by ordinal from the attribute, so 0 is TOP and 1 is BOTTOM; BOTTOM applies when the
	 * attribute is absent.
	 */
	public static enum DropdownOrientation {
		TOP,
		BOTTOM
	}
	
	public static final int DROPDOWN_WRAP_HEIGHT = -1;
	
	/**
	 * Keys of the Bundle built by onSaveInstanceState.
	 */
	private static final String STATE = "instanceState";
	private static final String STATE_MENU_OPEN = "menuOpen";
	private static final String STATE_SELECTED = "selectedIndex";
	
	/**
	 * A value of -1 means the attribute was not given; addItem and setSelected then fall back to a
	 * plain TextView or skip the layout swap.
	 */
	private int itemLayout = -1;
	private int selectedItemLayout = -1;
	private int itemTitleId = -1;
	private Button button = null;
	private ScrollView dropDown = null;
	private LinearLayout dropDownList = null;
	private LayoutInflater inflater = null;
	private CharSequence[] entries = null;
	/**
	 * Flipped only by toggleDropDown, and flipped at once, even while a closing animation is still
	 * running.
	 */
	private boolean dropDownShown = false;
	private Animation dropDownAnimationOn = null;
	private Animation dropDownAnimationOff = null;
	/**
	 * May be set from the selectedItemIndex attribute before any item exists; addItem applies it
	 * when the item at that position is added.
	 */
	private int selectedIndex = 0;
	private OnItemSelectedListener listener = null;
	private DropdownOrientation orientation = DropdownOrientation.BOTTOM;
	private DropdownStyle style = DropdownStyle.IN_PLACE;
	/**
	 * Zero means no dropDownHeight attribute, and the floating popup then uses the ScrollView's
	 * current layout height.
	 */
	private int dropDownHeight = 0;
	/**
	 * Created only in FLOATING style and null otherwise, so toggleFloatingDropDown must run only
	 * in that style.
	 */
	private PopupWindow popupWindow = null;
	private int buttonTextColorDisabled = Color.WHITE;
	private int buttonTextColor = Color.WHITE;

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}
	
	/**
	 * Closes an open list, dismissing the popup when floating, so that dropDownShown is false once
	 * the view leaves the window.
	 */
	@Override
	public void onDetachedFromWindow() {
		if(dropDownShown) {
			toggleDropDown();
		}
	}

	public boolean isDropdownShown() {
		return dropDownShown;
	}
	
	/**
	 * Both methods check the flag first, because toggleDropDown would otherwise invert the state.
	 */
	public void showDropdown() {
		if(!dropDownShown) {
			toggleDropDown();
		}
	}
	
	public void hideDropdown() {
		if(dropDownShown) {
			toggleDropDown();
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public Button getButton() {
		return button;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * Builds a plain TextView when neither itemLayout nor itemTitleId is set; otherwise it
	 * inflates itemLayout and writes the text into the title child.
	 */
	public void addItem(String item) {
		View view = null;
		
		if(itemLayout == -1 && itemTitleId == -1) {
			view = new TextView(getContext());
			((TextView)view).setText(item);
		} 
		else {
			view = inflater.inflate(itemLayout, null);
			View text = view.findViewById(itemTitleId);
			
			if(text instanceof TextView) {
				((TextView)text).setText(item);
			}
		}

		dropDownList.addView(view);
		// The new child's position is its index; it is fixed in the click listener now.
		attachListener(view, dropDownList.getChildCount() - 1);
		
		// When the item sits at the pending selectedIndex, setSelected sets the button text and
		// swaps in the selected layout. With the default index 0, the first item added becomes the
		// selection.
		if(dropDownList.getChildCount() - 1 == selectedIndex) {
			setSelected(dropDownList.getChildCount() - 1);
		}
	}
	
	public View getItem(int index) {
		return dropDownList.getChildAt(index);
	}
	
	/**
	 * Moves the highlight. For items A, B, C with 0 selected, setSelected(2) replaces child 0 with
	 * a fresh itemLayout copy showing "A", sets the button to "C" and replaces child 2 with a
	 * selectedItemLayout copy showing "C". For the same index, only the second half runs.
	 */
	public void setSelected(int index) {
		if(selectedIndex != index) {
			// The old child may be in the selected layout, so a fresh normal item is built from
			// itemLayout, and its title is copied from the old view.
			View cView = dropDownList.getChildAt(selectedIndex);
			
			if(itemLayout != -1) {
				View cViewNew = inflater.inflate(itemLayout, null);
				
				if(itemTitleId != -1) {
					View cViewText = cView.findViewById(itemTitleId);
					View cViewTextNew = cViewNew.findViewById(itemTitleId);
					
					if(cViewText instanceof TextView && cViewTextNew instanceof TextView) {
						((TextView)cViewTextNew).setText(((TextView)cViewText).getText());
					}
				}
				
				// The replacement needs its own click listener bound to the same position;
				// removing and then re-adding at selectedIndex keeps every other child's position.
				attachListener(cViewNew, selectedIndex);
				dropDownList.removeView(cView);
				dropDownList.addView(cViewNew, selectedIndex);
			}
		}
		
		selectedIndex = index;
		View view = dropDownList.getChildAt(index);
		// Without a title id the item itself holds the text, as addItem builds it.
		View text = itemTitleId != -1 ? view.findViewById(itemTitleId) : view;
		
		if(text instanceof TextView) {
			button.setText(((TextView)text).getText());
		}
		
		// The selected child is replaced at the same position so list order and the indices held
		// by the listeners stay valid.
		if(selectedItemLayout != -1) {
			View newView = inflater.inflate(selectedItemLayout, null);
			
			if(itemTitleId != -1) {			
				View newText = newView.findViewById(itemTitleId);
				
				if(newText instanceof TextView && newText != null) {
					((TextView)newText).setText(((TextView)text).getText());
				}
			}
			
			attachListener(newView, index);		
			dropDownList.removeView(view);
			dropDownList.addView(newView, index);
		}
	}
	
	/**
	 * Adds the view as it is: no click listener is attached and no selection is applied.
	 */
	public void addItem(View view) {
		dropDownList.addView(view);
	}

	@Override
	public void onClick(View v) {
		// Only a click on the button opens or closes the list, and only while the view is enabled.
		if(v.equals(button) && isEnabled()) {
			toggleDropDown();
		}
	}
	
	@Override
	public void setEnabled(boolean val) {
		
		// An open list is closed before disabling, so it is not left open on a disabled view.
		if(!val && dropDownShown) {
			toggleDropDown();
		}
		
		if(val) {
			button.setTextColor(buttonTextColor);
		} else {
			button.setTextColor(buttonTextColorDisabled);
		}
		
		super.setEnabled(val);
	}
		
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(STATE, super.onSaveInstanceState());
		bundle.putInt(STATE_SELECTED, selectedIndex);
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The selection is applied before the parent state is restored, and that needs the
			// items to exist already.
			setSelected(bundle.getInt(STATE_SELECTED));
			super.onRestoreInstanceState(bundle.getParcelable(STATE));
		} 
		else {
			super.onRestoreInstanceState(state);
		}
	}
	
	/**
	 * Inflates R.layout.combobox into this view and then applies the attributes. The style is read
	 * first because the orientation and popup animation branches in the loop depend on it.
	 */
	private void initialize(AttributeSet attrs) {		
		inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.combobox, this);
		
		button = (Button) findViewById(R.id.button);
		dropDown = (ScrollView) findViewById(R.id.dropDown);
		dropDownList = (LinearLayout) findViewById(R.id.dropDownList);
		
		button.setOnClickListener(this);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ComboBox);
		
		if(a.hasValue(R.styleable.ComboBox_dropDownStyle)) {
			style = DropdownStyle.values()[a.getInt(R.styleable.ComboBox_dropDownStyle, 0)];
			
			if(style == DropdownStyle.FLOATING) {
				// For FLOATING, the ScrollView leaves parentContainer, is made visible and is
				// wrapped in a RelativeLayout that serves as the popup's content.
				LinearLayout parent = (LinearLayout) this.findViewById(R.id.parentContainer);
				parent.removeView(dropDown);
				dropDown.setVisibility(View.VISIBLE);
				
				RelativeLayout layout = new RelativeLayout(getContext());
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(params);
				layout.addView(dropDown);
				
				popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
		}
		
		// Walks only the attributes that are actually present, in the order the TypedArray reports
		// them.
		for (int i = 0; i < a.getIndexCount(); i++) {
	        int type = a.getIndex(i);
	        
	        if (type == R.styleable.ComboBox_buttonBackground) {
	        	button.setBackgroundResource(a.getResourceId(type, -1));
	        } 
	        else if(type == R.styleable.ComboBox_itemLayout) {
	        	itemLayout = a.getResourceId(type, -1);
	        } 
	        else if(type == R.styleable.ComboBox_selectedItemLayout) {
	        	selectedItemLayout = a.getResourceId(type, -1);
	        } 
	        else if(type == R.styleable.ComboBox_itemLayoutTitleReference) {
	        	itemTitleId = a.getResourceId(type, -1);
	        } 
	        else if(type == R.styleable.ComboBox_buttonFontFamily) {
	        	try {
	        		Typeface typeface = Typeface.create(a.getString(type), Typeface.NORMAL);
	        		button.setTypeface(typeface);
	        	}
	        	catch(Exception e) {
	        		
	        	}
	        }
	        else if(type == R.styleable.ComboBox_buttonTextColor) {
	        	buttonTextColor = a.getColor(type, Color.BLACK);
	        	button.setTextColor(buttonTextColor);
	        }
	        else if(type == R.styleable.ComboBox_buttonTextColorDisabled) {
	        	buttonTextColorDisabled = a.getColor(type, Color.GRAY);
	        }
	        else if(type == R.styleable.ComboBox_buttonTextSize) {
	        	button.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(type, -1));
	        }
	        else if(type == R.styleable.ComboBox_buttonPadding) {
	        	// buttonPadding sets all four sides; each side-specific attribute changes only its
	        	// own side and keeps the button's current values for the others.
	        	int padding = (int)a.getDimension(type, -1);
	        	button.setPadding(padding, padding, padding, padding);
	        }
	        else if(type == R.styleable.ComboBox_buttonPaddingLeft) {
	        	int paddingLeft = (int)a.getDimension(type, -1);
	        	button.setPadding(paddingLeft, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
	        }
	        else if(type == R.styleable.ComboBox_buttonPaddingTop) {
	        	int paddingTop = (int)a.getDimension(type, -1);
	        	button.setPadding(button.getPaddingLeft(), paddingTop, button.getPaddingRight(), button.getPaddingBottom());
	        }
	        else if(type == R.styleable.ComboBox_buttonPaddingRight) {
	        	int paddingRight = (int)a.getDimension(type, -1);
	        	button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), paddingRight, button.getPaddingBottom());
	        }
	        else if(type == R.styleable.ComboBox_buttonPaddingBottom) {
	        	int paddingBottom = (int)a.getDimension(type, -1);
	        	button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), button.getPaddingRight(), paddingBottom);
	        }
	        else if(type == R.styleable.ComboBox_selectedItemIndex) {
	        	// Stored only at this point; it is applied when the entries are added after the
	        	// loop.
	        	selectedIndex = a.getInt(type, -1);
	        }
	        else if(type == R.styleable.ComboBox_dropDownAnimationOn) {
	        	dropDownAnimationOn = AnimationUtils.loadAnimation(getContext(), a.getResourceId(type, -1));
	        }
	        else if(type == R.styleable.ComboBox_dropDownAnimationOff) {
	        	dropDownAnimationOff = AnimationUtils.loadAnimation(getContext(), a.getResourceId(type, -1));
	        	// The closing animation hides the list when it ends, so the list stays visible
	        	// while the animation plays.
	        	dropDownAnimationOff.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						dropDown.setVisibility(View.GONE);
					}
				});
	        }
	        else if(type == R.styleable.ComboBox_dropDownOrientation) {
	        	orientation = DropdownOrientation.values()[a.getInt(type, 0)];
	        	
	        	// For an in-place list opening upward, the ScrollView moves to the first position
	        	// in parentContainer, above the button.
	        	if(orientation == DropdownOrientation.TOP && style != DropdownStyle.FLOATING) {
	        		LinearLayout parent = (LinearLayout) this.findViewById(R.id.parentContainer);
	        		parent.removeView(dropDown);
	        		parent.addView(dropDown, 0);
	        	}
	        }
	        else if(type == R.styleable.ComboBox_dropDownHeight) {
	        	// Overrides the ScrollView's layout height; toggleFloatingDropDown reuses this
	        	// value for the popup.
	        	dropDownHeight = (int)a.getDimension(type, -1);
	        	ViewGroup.LayoutParams params = dropDown.getLayoutParams();
	        	params.height = dropDownHeight;
	        	dropDown.setLayoutParams(params);
	        }
	        else if(type == R.styleable.ComboBox_floatingDropDownAnimationSet) {
	        	// Only applies when the style attribute has already created the popup.
	        	if(popupWindow != null) {
	        		popupWindow.setAnimationStyle(a.getResourceId(type, -1));
	        	}
	        }
	    }
		
		// Entries are added after the loop so that itemLayout, itemTitleId and selectedIndex are
		// already known when addItem runs.
		entries = a.getTextArray(R.styleable.ComboBox_entriesArray);
		
		if(entries != null) {
			for(CharSequence item : entries) {
				addItem(item.toString());
			}
		}
		
		a.recycle();
	}
	
	/**
	 * In place, the list is shown by visibility and the optional animations; in floating style,
	 * the popup is shown or dismissed.
	 */
	private void toggleDropDown() {
		
		if(style == DropdownStyle.FLOATING) {
			toggleFloatingDropDown();
		}
		else {
			if(dropDownShown) {			
				// With a closing animation, the GONE state is set by its end callback rather than
				// here.
				if(dropDownAnimationOff != null) {
					dropDown.startAnimation(dropDownAnimationOff);
				} else {
					dropDown.setVisibility(View.GONE);
				}
			}
			else {			
				// The list must be visible before the opening animation starts, or the animation
				// would not be seen.
				dropDown.setVisibility(View.VISIBLE);
				
				if(dropDownAnimationOn != null) {
					dropDown.startAnimation(dropDownAnimationOn);
				}
			}	
		}
		
		// The flag is inverted here for both styles.
		dropDownShown = !dropDownShown ? true : false;				
	}
	
	private void toggleFloatingDropDown() {
		
		if(dropDownShown) {
			popupWindow.dismiss();	
		}
		else {				
			ViewGroup.LayoutParams params = dropDown.getLayoutParams();
			// Uses dropDownHeight when the attribute gave one; otherwise it uses whatever height
			// the ScrollView already has.
			final int height = (dropDownHeight == 0) ? params.height : dropDownHeight;

			// The popup and its content are given the button's measured width so the list lines up
			// with the button.
			params.width = button.getMeasuredWidth();
			params.height = height;
			dropDown.setLayoutParams(params);
			
			popupWindow.setHeight(height);
			popupWindow.setWidth(button.getMeasuredWidth());
			
			Debug.log("Popup: "+ popupWindow.getWidth() + " x " + popupWindow.getHeight());
			
			// Opening upward, the popup's top is placed height pixels above the button's top edge
			// in window coordinates.
			if(orientation == DropdownOrientation.TOP) {
				final int[] location = new int[2];
				button.getLocationInWindow(location);
				
				// Once the list is measured, move the popup down so a shorter list still sits right above the button
				dropDownList.post(new Runnable() {

					@Override
					public void run() {

						if(dropDownList.getMeasuredHeight() < height) {
							// Example: height 300, button top at 800, list measuring 120. The
							// popup first shows at 500, then moves to 680 so the list ends at the
							// button; -1 keeps the current size.
							popupWindow.update(location[0], location[1] - dropDownList.getMeasuredHeight(), -1, -1);
						}
					}
				});
				
				popupWindow.showAtLocation(button, Gravity.NO_GRAVITY, location[0], location[1] - height);
			}
			else {
				// For BOTTOM, the popup is anchored directly below the button.
				popupWindow.showAsDropDown(button);
			}
		}
	}
	
	/**
	 * Each item's click selects it, closes the list and notifies the listener. The index is
	 * captured when the listener is created, which is why setSelected attaches a new listener to
	 * each view it swaps in.
	 */
	private void attachListener(View view, final int index) {
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setSelected(index);
				toggleDropDown();
				
				if(listener != null) {
					listener.onItemSelected(ComboBox.this, index);
				}
			}
		});
	}
}
