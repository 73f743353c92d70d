package com.quatelin.mobile.gui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity activity;
	private final List<Integer> answers = new ArrayList<Integer>();
	private final DialogInterface.OnClickListener recorder = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			answers.add(which);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private CommonDialogs.MetaData metaData() {
		return new CommonDialogs.MetaData(activity, "Rate", "How was it?", "OK", recorder, "Later", null);
	}

	private AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Dialog buttons answer through the main looper. */
	private void click(Button button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateAppHandsTheChosenStarsToOkWhichWaitsForARating() {
		CommonDialogs.showRateApp(metaData());
		AlertDialog dialog = shown();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());

		RatingBar stars = findRatingBar(dialog.getWindow().getDecorView());
		stars.setRating(4);
		assertTrue(ok.isEnabled());
		stars.setRating(0);
		assertFalse(ok.isEnabled());

		stars.setRating(3);
		click(ok);
		assertEquals(List.of(3), answers);
	}

	private static RatingBar findRatingBar(android.view.View view) {
		if (view instanceof RatingBar) {
			return (RatingBar) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				RatingBar found = findRatingBar(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void sendEmailStartsAMailAppOnlyWhenOneIsThere() {
		CommonDialogs.showSendEmail(metaData(), "a@b.example", "Subject", "Body");
		click(shown().getButton(AlertDialog.BUTTON_POSITIVE));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, answers.size());

		ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("mailto");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

		CommonDialogs.showSendEmail(metaData(), "a@b.example", "Subject", "Body");
		click(shown().getButton(AlertDialog.BUTTON_POSITIVE));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:", sent.getDataString());
		assertArrayEquals(new String[]{"a@b.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(2, answers.size());
	}
}
