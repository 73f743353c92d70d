package com.talvirel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvirel.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn -q test -Dtest=StartApp; its name keeps it out of the regular
 * test run): starts the app as Android does, through the manifest's Application and launcher
 * activity, lets the first-use splash finish, writes screenshots of the main screen and of the
 * open settings menu to target/screenshots and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// setup() runs create, start, resume and visible, so the decor view is laid out and has a
		// nonzero size before run() and show() make bitmaps of that size.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 7000 ms at one frame per 50 ms is 140 frames, drawn before the main screen is captured.
		run(activity, 7000);
		show(activity, "main");

		// The click alone leaves the menu where its first frame puts it; the 1000 ms after it (20
		// frames) let it open fully.
		activity.findViewById(R.id.menuIcon).performClick();
		run(activity, 1000);
		show(activity, "menu");
	}

	/**
	 * Lets time pass as on a device, drawing a frame every 50 ms: view animations advance only
	 * when frames are drawn.
	 */
	private static void run(MainActivity activity, int millis) {
		View root = activity.getWindow().getDecorView();
		// Frames are drawn into this bitmap only to advance animations and are then discarded.
		// Bitmap.createBitmap throws on a width or height of 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int time = 0; time < millis; time += 50) {
			// The main looper's clock moves only when idled here, so posted tasks and delays run
			// in 50 ms steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(canvas);
		}
	}

	private static void show(MainActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// The folder is missing on a clean build. If mkdirs fails, FileOutputStream throws.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " screen (" + file + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so hidden subtrees print
		// nothing.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
