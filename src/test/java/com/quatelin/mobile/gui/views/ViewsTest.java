package com.quatelin.mobile.gui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatelin.mobile.R;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.gui.GuiMobileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class ViewsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private FrameLayout parent;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		activity.setContentView(parent);
	}

	private void show(View view, int width, int height) {
		parent.addView(view, new FrameLayout.LayoutParams(width, height));
		// Idling runs layout so sizes and layout params are settled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Canvas that writes down the turns, shifts and text drawn on it. */
	private static class RecordingCanvas extends Canvas {
		final List<String> ops = new ArrayList<String>();

		@Override
		public void translate(float dx, float dy) {
			// Values are cut to whole numbers so the log compares as plain strings.
			ops.add("translate " + (int) dx + "," + (int) dy);
		}

		@Override
		public void rotate(float degrees) {
			ops.add("rotate " + (int) degrees);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			ops.add("text " + text + " at " + (int) x);
		}
	}

	@Test
	public void imageProgressBarSizesItsBarFromAttributes() {
		ImageProgressBar bar = new ImageProgressBar(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.containerDrawable, "#ff333333")
				.addAttribute(R.attr.barDrawable, "#ff33cc33")
				.addAttribute(R.attr.progress, "30")
				.addAttribute(R.attr.max, "120")
				.build());
		show(bar, 200, 20);
		View fill = bar.findViewById(R.id.bar);
		// 30 of 120 of a 200 pixel container.
		assertEquals(50, fill.getLayoutParams().width);
		assertEquals(20, fill.getLayoutParams().height);

		bar.setProgress(90);
		// 90 / 120 of 200 is 150.
		assertEquals(150, fill.getLayoutParams().width);

		// Shown again after a resize, it measures its container anew.
		bar.getLayoutParams().width = 100;
		bar.requestLayout();
		bar.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		// 90 / 120 of the new 100 px is 75.
		assertEquals(75, fill.getLayoutParams().width);
	}

	@Test
	public void bannerLoadsItsImageAndSlidesAcrossTheScreen() {
		Banner banner = new Banner(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.bannerImage, "@android:drawable/btn_star_big_on")
				.addAttribute(R.attr.bannerAnimation, "left")
				.addAttribute(R.attr.animationRepeateMode, "reverse")
				.addAttribute(R.attr.animationDuration, "1000")
				.build());
		show(banner, FrameLayout.LayoutParams.WRAP_CONTENT, 300);
		BitmapDrawable image = (BitmapDrawable) banner.getDrawable();
		// Height is the anchor; width follows the image's shape.
		assertEquals(300 * image.getIntrinsicWidth() / image.getIntrinsicHeight(), banner.getMeasuredWidth());

		// The slide takes its duration and repeat mode from the attributes and repeats without
		// end.
		Animation slide = banner.getAnimation();
		assertEquals(1000, slide.getDuration());
		assertEquals(Animation.REVERSE, slide.getRepeatMode());
		assertEquals(Animation.INFINITE, slide.getRepeatCount());

		// A new image is shown, and Right slides it sideways from the far end back.
		banner.setAnimationStyle(Banner.AnimationStyle.Right);
		banner.setBannerResource(android.R.drawable.bottom_bar);
		shadowOf(Looper.getMainLooper()).idle();
		image = (BitmapDrawable) banner.getDrawable();
		assertEquals(320, image.getIntrinsicWidth());
		slide = banner.getAnimation();
		// Initialised with the banner's size before reading, so size-relative values resolve.
		slide.initialize(banner.getWidth(), 300, 0, 0);
		Transformation moved = new Transformation();
		slide.getTransformation(0, moved);
		float[] m = new float[9];
		moved.getMatrix().getValues(m);
		// At time 0 the Right slide sits at screenWidth minus the banner width, with its right
		// edge on the screen's edge.
		assertEquals(GuiMobileUtils.screenWidth - banner.getMeasuredWidth(), m[android.graphics.Matrix.MTRANS_X], 0.01f);
		assertEquals(0f, m[android.graphics.Matrix.MTRANS_Y], 0.01f);

		Bitmap bitmap = image.getBitmap();
		banner.onDestroy();
		// onDestroy clears the drawable's bitmap and recycles the old one.
		assertNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void swipeHintRunsItsCountedSlideThenHides() {
		AnimatedSwipeExample hint = new AnimatedSwipeExample(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.direction, "bottomToTop")
				.addAttribute(R.attr.distance, "40px")
				.addAttribute(R.attr.duration, "500")
				.addAttribute(R.attr.repeatCount, "2")
				.build());
		Animation slide = hint.getAnimation();
		assertEquals(500, slide.getDuration());
		// A 10 x 10 view in a 100 x 100 parent.
		slide.initialize(10, 10, 100, 100);
		Transformation moved = new Transformation();
		// The call at 1000 fixes the start time. 1250 is 250 ms into a 500 ms run.
		slide.getTransformation(1000, moved);
		slide.getTransformation(1250, moved);
		float[] m = new float[9];
		moved.getMatrix().getValues(m);
		// Halfway through, half of the 40 px upward distance gives -20. Bottom to top moves along
		// negative y.
		assertEquals(-20f, m[android.graphics.Matrix.MTRANS_Y], 0.01f);

		// Three runs of 500 ms, then it hides.
		for (int t = 1300; t < 2400; t += 50) {
			slide.getTransformation(t, moved);
		}
		// repeatCount 2 means three runs of 500 ms from 1000, ending at 2500. The last read, at
		// 2350, is still inside.
		assertEquals(View.VISIBLE, hint.getVisibility());
		for (int t = 2400; t < 4000; t += 50) {
			slide.getTransformation(t, moved);
		}
		// Once the last run ends, the hint hides itself.
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void textViewsTurnTheirTextAsTheirAttributesSay() {
		ReorientedTextView upsideDown = new ReorientedTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.upsideDown, "true")
				.addAttribute(R.attr.justify, "left")
				.build());
		upsideDown.setText("Scan");
		show(upsideDown, 200, 50);
		RecordingCanvas canvas = new RecordingCanvas();
		upsideDown.onDraw(canvas);
		// It turns 180 degrees about its centre (100, 25) of a 200 x 50 view, and left-justified
		// text starts at 0.
		assertEquals(List.of("translate 100,25", "rotate 180", "translate -100,-25", "text Scan at 0"), canvas.ops);

		ReorientedButton sideways = new ReorientedButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.flipped, "true")
				.build());
		show(sideways, 60, 200);
		canvas = new RecordingCanvas();
		sideways.onDraw(canvas);
		// Index 1 follows the translate to the pivot.
		assertEquals("rotate 90", canvas.ops.get(1));

		AngledTextView angled = new AngledTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.rotationAngle, "30")
				.addAttribute(R.attr.rotationX, "10")
				.addAttribute(R.attr.rotationY, "20")
				.build());
		angled.setText("Safe");
		show(angled, 200, 50);
		canvas = new RecordingCanvas();
		angled.onDraw(canvas);
		// The turn of 30 degrees is about (10, 20) from rotationX and rotationY.
		assertEquals(List.of("translate 10,20", "rotate 30", "translate -10,-20", "text Safe at 10"), canvas.ops);
	}

	/** The box around the pixels the view's text paints, drawn at its laid-out size. */
	private Rect ink(TextView view, int width, int height) {
		show(view, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Rect box = new Rect(width, height, -1, -1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Any pixel that is not fully transparent counts as ink.
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					box.union(x, y);
				}
			}
		}
		return box;
	}

	/**
	 * Native graphics, so the text really paints pixels into the bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textViewsDrawRightJustifiedAndCentredTextInPlace() {
		ReorientedTextView right = new ReorientedTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.justify, "right")
				.build());
		right.setText("Scan");
		Rect box = ink(right, 200, 50);
		// With right justify, the ink starts in the right half and ends within 5 px of the edge.
		assertTrue(box.left > 100);
		assertTrue(box.right >= 195);

		AngledTextView centred = new AngledTextView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.centerText, "true")
				.build());
		centred.setText("Safe");
		box = ink(centred, 200, 50);
		// Centred to within 2 px on both axes of the 200 x 50 view.
		assertEquals(25, box.centerY(), 2);
		assertEquals(100, box.centerX(), 2);
	}

	@Test
	public void cacheableImageLoadsItsFileWhileAttachedOnly() throws Exception {
		File file = folder.newFile("picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CacheableImageView view = new CacheableImageView(activity);
		view.setCacheableImage(file.getPath());
		show(view, 50, 50);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertNotNull(shown);

		// Detaching clears the drawable and recycles the bitmap it loaded.
		parent.removeView(view);
		assertNull(view.getDrawable());
		assertTrue(shown.isRecycled());
	}
}
