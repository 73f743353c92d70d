/*
 * Shows a color picker inside a preference dialog. Opening the dialog loads the stored color, the
 * picker reports each pick through colorChanged, and a positive click writes the last pick under
 * the preference key.
 */
package com.quatelin.mobile.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.quatelin.mobile.gui.dialogs.ColorPickerDialog;

/**
 * 
 * Extends Android's DialogPreference so that it uses a ColorPickerDialog
 * 
 * @see ColorPickerDialog
 * 
 *
 */
public class ColorPickerDialogPreference extends DialogPreference implements ColorPickerDialog.OnColorChangedListener {
	private String confirmText = "New";
	private String defaultText = "Current";
	/**
	 * null means no color has been picked since the dialog opened; in that case a positive click
	 * saves nothing.
	 */
	private Integer selectedColor = null;
	private int defaultValue = Color.BLACK;
	
	public ColorPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		// Reads the defaultValue attribute from the android namespace as an int, with black if it
		// is absent; this is the color shown when nothing has been stored yet.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", Color.BLACK);			
	}	

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		int color = getSharedPreferences().getInt(getKey(), defaultValue);
		// Cleared on every opening so that a pick made in an earlier dialog is not saved by this
		// one's positive button.
		selectedColor = null;
		ColorPickerDialog picker = new ColorPickerDialog(getContext(),this,color,color,confirmText,defaultText);
		builder.setView(picker.getView());
		super.onPrepareDialogBuilder(builder);			
	}
	
	@Override
	protected Object  onGetDefaultValue(TypedArray ta, int index) {
	    return ta.getInteger(index, 0);
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		// Only a positive click after a pick saves; a negative click, or a positive click with no
		// pick, leaves the stored value unchanged.
		if ( selectedColor != null) {
			switch ( which ) {
			case DialogInterface.BUTTON_POSITIVE:
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putInt(getKey(), selectedColor);
				editor.commit();
				break;
			}
		}					
    }
	
	@Override
	public void colorChanged(int color) {
		selectedColor = color;
	}

}
