package com.quatelin.mobile.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogPreferenceTest {
	/**
	 * Hosts the single preference under test.
	 */
	public static class Host extends PreferenceActivity {
	}

	private PreferenceActivity activity;
	private AlertDialog dialog;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Host.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
		screen.addPreference(new ColorPickerDialogPreference(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "color").build()));
		activity.setPreferenceScreen(screen);
	}

	/** Taps the preference's row and returns the swatch labelled label in the dialog that opens. */
	private View open(String label) {
		// Idle before the click so the list is filled, and after it so the dialog opens.
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 is the only row, the colour preference.
		activity.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private void press(int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int stored() {
		// 42 is only the fallback for a missing key. Absence is checked with contains.
		return PreferenceManager.getDefaultSharedPreferences(activity).getInt("color", 42);
	}

	@Test
	public void touchingTheFieldPicksAColourThatOkStores() {
		View newSwatch = open("New");
		View field = fieldBeside(newSwatch);
		// A third of the way across is green; half way down is the full colour.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 100, 0));
		assertEquals(Color.GREEN, ((ColorDrawable) newSwatch.getBackground()).getColor());

		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.GREEN, stored());

		// Reopened, the stored colour is the current one; tapping it picks it back over a new touch.
		View current = open("Current");
		assertEquals(Color.GREEN, ((ColorDrawable) current.getBackground()).getColor());
		// A new touch picks another colour, but tapping the current swatch brings back the stored
		// green.
		fieldBeside(current).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 200, 0));
		current.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.GREEN, stored());
	}

	/** The touch field above the swatch row that holds the swatch. */
	private View fieldBeside(View swatch) {
		View field = ((ViewGroup) swatch.getParent().getParent()).getChildAt(0);
		// Laid out at a fixed 360 x 200, so touch points fall at known fractions: x 120 is a third
		// across, y 100 is halfway down.
		field.layout(0, 0, 360, 200);
		return field;
	}

	@Test
	public void onlyAColourPickedSinceOpeningIsStoredEvenWhite() {
		fieldBeside(open("New")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 100, 0));
		// Cancel stores nothing, even after a pick.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("color"));

		open("New");
		// OK with nothing picked since opening stores nothing.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("color"));

		// White, the top of the field, is a colour like any other.
		fieldBeside(open("New")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		press(AlertDialog.BUTTON_POSITIVE);
		// The (0, 0) corner gives white, and OK stores it like any other colour.
		assertEquals(Color.WHITE, stored());
	}
}
