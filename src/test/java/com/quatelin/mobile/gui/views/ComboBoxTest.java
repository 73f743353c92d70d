package com.quatelin.mobile.gui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quatelin.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComboBoxTest {
	private Activity activity;
	private CharSequence[] entries;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The platform phone-type labels serve as the expected entry titles.
		entries = activity.getResources().getTextArray(android.R.array.phoneTypes);
	}

	/** A combo box as a layout declares it: the platform's list rows as items, the checked row for the selection. */
	private ComboBox comboBox() {
		// Entry 1 starts selected, so its row uses the checked layout.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.entriesArray, "@android:array/phoneTypes")
				.addAttribute(R.attr.itemLayout, "@android:layout/simple_list_item_1")
				.addAttribute(R.attr.selectedItemLayout, "@android:layout/simple_list_item_checked")
				.addAttribute(R.attr.itemLayoutTitleReference, "@android:id/text1")
				.addAttribute(R.attr.selectedItemIndex, "1")
				.build();
		return new ComboBox(activity, attrs);
	}

	private String title(View item) {
		return ((TextView) item.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void pickingAnEntryFromTheOpenedListSelectsItAndCloses() {
		ComboBox box = comboBox();
		final List<Integer> picked = new ArrayList<Integer>();
		box.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {
			@Override
			public void onItemSelected(View v, int position) {
				picked.add(position);
			}
		});
		assertEquals(entries[1].toString(), box.getButton().getText().toString());
		// The selected row is built from selectedItemLayout, which here is a CheckedTextView.
		assertTrue(box.getItem(1) instanceof CheckedTextView);

		box.getButton().performClick();
		assertTrue(box.isDropdownShown());
		assertEquals(View.VISIBLE, box.findViewById(R.id.dropDown).getVisibility());

		// Picking an entry selects it, shows its title on the button and closes the list.
		box.getItem(3).performClick();
		assertEquals(3, box.getSelectedIndex());
		assertEquals(entries[3].toString(), box.getButton().getText().toString());
		assertFalse(box.isDropdownShown());
		assertEquals(View.GONE, box.findViewById(R.id.dropDown).getVisibility());
		// The old selection goes back to a plain row with its title; the new one is the checked row.
		assertFalse(box.getItem(1) instanceof CheckedTextView);
		assertEquals(entries[1].toString(), title(box.getItem(1)));
		assertTrue(box.getItem(3) instanceof CheckedTextView);

		// Rows swapped in keep answering with their own position.
		box.getButton().performClick();
		// Row 1 was swapped back to a plain row and still reports position 1.
		box.getItem(1).performClick();
		assertEquals(1, box.getSelectedIndex());
		assertEquals(List.of(3, 1), picked);
	}

	@Test
	public void withoutItemLayoutsThePickedEntryShowsOnTheButton() {
		// Only entries are given. Picking must still update the button text.
		ComboBox box = new ComboBox(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.entriesArray, "@android:array/phoneTypes")
				.build());
		box.getButton().performClick();
		box.getItem(2).performClick();
		assertEquals(entries[2].toString(), box.getButton().getText().toString());
	}

	@Test
	public void disablingClosesTheListAndKeepsItClosed() {
		ComboBox box = comboBox();
		box.showDropdown();
		// Disabling while the list is open closes it.
		box.setEnabled(false);
		assertFalse(box.isDropdownShown());

		// A click on a disabled box does not open the list.
		box.getButton().performClick();
		assertFalse(box.isDropdownShown());
	}

	@Test
	public void selectionSurvivesSavedState() {
		ComboBox box = comboBox();
		box.setSelected(4);
		Parcelable state = box.onSaveInstanceState();

		// A fresh box starts at index 1, so reading 4 proves the restore.
		ComboBox restored = comboBox();
		restored.onRestoreInstanceState(state);
		assertEquals(4, restored.getSelectedIndex());
		assertEquals(entries[4].toString(), restored.getButton().getText().toString());
	}
}
