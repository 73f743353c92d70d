package com.quatelin.mobile.gui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatelin.gui.DialogResponseListener;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.gui.GuiMobileUtils;
import com.quatelin.mobile.sensor.AccelerometerOrientationChangeSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs each test against a fresh activity, with AndroidApplication as the application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class DialogsTest {
	private Activity activity;
	private final List<Integer> answers = new ArrayList<Integer>();
	/**
	 * Records each button index the dialogs report, in order, so tests can compare the whole
	 * sequence of answers.
	 */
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
		// Only OK gets the recorder. "Later" has a null listener, so only answers from the OK side
		// land in answers.
		return new CommonDialogs.MetaData(activity, "Rate", "How was it?", "OK", recorder, "Later", null);
	}

	private AlertDialog shown() {
		// Dialogs open through the main looper. Idling first makes the latest dialog the one just
		// requested.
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
		// OK starts disabled because no stars have been chosen yet.
		assertFalse(ok.isEnabled());

		ViewGroup custom = (ViewGroup) dialog.findViewById(android.R.id.custom);
		// The rating bar is the first child of the custom frame's first child. If the dialog's
		// layout changes, this cast breaks.
		RatingBar stars = (RatingBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
		stars.setRating(4);
		assertTrue(ok.isEnabled());
		// Going back to zero stars disables OK again.
		stars.setRating(0);
		assertFalse(ok.isEnabled());

		stars.setRating(3);
		click(ok);
		// The listener gets the star count, 3, as which, not BUTTON_POSITIVE.
		assertEquals(List.of(3), answers);
	}

	@Test
	public void sendEmailStartsAMailAppOnlyWhenOneIsThere() {
		CommonDialogs.showSendEmail(metaData(), "a@b.example", "Subject", "Body");
		click(shown().getButton(AlertDialog.BUTTON_POSITIVE));
		// No activity handles a mailto SENDTO here, so nothing starts.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// OK still reports to the listener when no mail app is found.
		assertEquals(1, answers.size());

		// Registers an activity that accepts ACTION_SENDTO with the mailto scheme in the default
		// category, so the next send resolves.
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
		// Both clicks reported, whether or not a mail app was started.
		assertEquals(2, answers.size());
	}

	@Test
	public void popupMessageReportsOkAndCancelToItsListener() {
		DialogResponseListener listener = new DialogResponseListener() {
			@Override
			public void onDialogResponse(int which, Exception e) {
				answers.add(which);
			}
		};
		GuiMobileUtils.showPopupMessage(activity, "Title", "Message", listener);
		click(shown().getButton(AlertDialog.BUTTON_POSITIVE));
		GuiMobileUtils.showPopupMessage(activity, "Title", "Message", listener);
		// Cancelling is reported to the listener as BUTTON_NEGATIVE.
		shown().cancel();
		// The cancel answer also arrives through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), answers);
	}

	private void accelerate(SensorManager sensors, Sensor accelerometer, float x, float y) {
		// The orientation sensor looks at every second reading.
		for (int i = 0; i < 2; i++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
		}
	}

	@Test
	public void customDialogShowsItsLayoutAndTurnsWithTheDeviceWhileOpen() {
		SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		// The accelerometer must be registered before the dialog opens, or it has no sensor to
		// listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		CustomDialog.show(activity, android.R.layout.simple_list_item_1, true);
		// show starts CustomDialog as an activity. The test builds that activity from the started
		// intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomDialog.class.getName(), started.getComponent().getClassName());
		ActivityController<CustomDialog> controller = Robolectric.buildActivity(CustomDialog.class, started).setup();
		CustomDialog dialog = controller.get();
		// instance points at the CustomDialog that was just set up.
		assertSame(dialog, CustomDialog.instance);
		assertNotNull(dialog.findViewById(android.R.id.text1));
		View content = dialog.findViewById(android.R.id.content);
		assertEquals(0f, content.getRotation(), 0.01f);

		// Laid on its right side, a portrait device turns the dialog a quarter, animated.
		accelerate(sensors, accelerometer, 9.81f, 0);
		assertEquals(90f, content.getRotation(), 0.01f);
		assertNotNull(content.getAnimation());
		// Lying nearly flat, it keeps its angle.
		accelerate(sensors, accelerometer, 0, -1f);
		assertEquals(90f, content.getRotation(), 0.01f);
		// A reading with full gravity on negative y turns it to 180.
		accelerate(sensors, accelerometer, 0, -9.81f);
		assertEquals(180f, content.getRotation(), 0.01f);

		// Closed, it stops listening.
		controller.pause().stop();
		// Stopping the activity unregisters its sensor listener, so later readings change nothing.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		accelerate(sensors, accelerometer, 0, 9.81f);
		assertEquals(180f, content.getRotation(), 0.01f);
	}

	@Test
	public void customDialogOnALandscapeDeviceTurnsInFromTheSideItLeft() {
		// Held upright, a landscape-natural device reads as turned a quarter.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		CustomDialog.show(activity, android.R.layout.simple_list_item_1, false);
		CustomDialog dialog = Robolectric.buildActivity(CustomDialog.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		View content = dialog.findViewById(android.R.id.content);
		// Called directly, without the sensor, to fix the orientation the dialog sees.
		dialog.onOrientationChanged(AccelerometerOrientationChangeSensor.Orientation.LANDSCAPE, 0, 0, 0);
		assertEquals(90f, content.getRotation(), 0.01f);

		// A quarter turn on: it starts a quarter back, where it was.
		dialog.onOrientationChanged(AccelerometerOrientationChangeSensor.Orientation.PORTRAIT, 0, 90, 90);
		assertEquals(180f, content.getRotation(), 0.01f);
		Transformation start = new Transformation();
		// The animation is initialised, then read at time 0 to get its starting matrix.
		content.getAnimation().initialize(10, 10, 10, 10);
		content.getAnimation().getTransformation(0, start);
		float[] m = new float[9];
		start.getMatrix().getValues(m);
		// MSKEW_Y is the sine of the start angle. -1 is -90 degrees, and added to the view's 180
		// that starts it at 90, its old angle.
		assertEquals(-1f, m[Matrix.MSKEW_Y], 0.01f);
	}

	@Test
	public void customDialogLetsGoOfAShownViewWhenItCloses() {
		TextView view = new TextView(activity);
		CustomDialog.show(activity, view, false);
		ActivityController<CustomDialog> controller = Robolectric.buildActivity(CustomDialog.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		assertSame(controller.get().findViewById(android.R.id.content), view.getParent());

		controller.pause().stop();
		// Stopping detaches the shown view, so it can be added to a parent elsewhere.
		assertNull(view.getParent());
		// Back to the dialog: the view shows again.
		controller.restart().resume();
		assertSame(controller.get().findViewById(android.R.id.content), view.getParent());
	}
}
