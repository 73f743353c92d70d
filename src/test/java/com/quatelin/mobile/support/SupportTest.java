package com.quatelin.mobile.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quatelin.mobile.support.cache.BitmapPool;
import com.quatelin.mobile.support.permissions.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	/**
	 * Keeps the last result so the test can see the answer was routed to this fragment.
	 */
	public static class AskingFragment extends Fragment {
		int code;
		int[] results;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			code = requestCode;
			results = grantResults;
		}
	}

	@Test
	public void permissionsAskOnlyForWhatIsMissingAndTheAnswerReachesTheFragment() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// Already granted: returns true and asks for nothing.
		assertTrue(Permissions.checkAndRequestPermission(activity, Manifest.permission.CAMERA, 7));
		assertNull(shadowOf(activity).getLastRequestedPermission());

		Permissions.checkAndRequestPermission(activity, new String[]{Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}, 8);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Only the two missing permissions are requested, in their given order, under code 8.
		assertEquals(8, asked.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS},
				asked.requestedPermissions);

		// A fresh activity, as one with a request still open answers a new one with nothing.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AskingFragment fragment = new AskingFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();
		assertFalse(Permissions.checkAndRequestPermission(fragment, Manifest.permission.READ_CONTACTS, 9));
		asked = shadowOf(activity).getLastRequestedPermission();
		// The activity gets the code the fragment manager used for the request, which need not be
		// 9; the fragment still receives its own 9.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(9, fragment.code);
		assertArrayEquals(new int[]{PackageManager.PERMISSION_DENIED}, fragment.results);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		assertTrue(Permissions.checkAndRequestPermission(fragment, Manifest.permission.READ_CONTACTS, 10));
	}

	private static Bitmap bitmap(int side) {
		return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void bitmapPoolKeepsTheFirstBitmapPerKeyAndDropsTheLeastRecentlyUsed() {
		// Room for two bitmaps. Re-adding "a" keeps the first bitmap but counts as a use, so "b"
		// is the least recent when "c" arrives.
		BitmapPool pool = new BitmapPool(2);
		Bitmap first = bitmap(1), second = bitmap(1), third = bitmap(1);
		pool.add("a", first);
		pool.add("b", second);
		pool.add("a", bitmap(1));
		pool.add("c", third);
		assertSame(first, pool.get("a"));
		assertNull(pool.get("b"));
		assertSame(third, pool.get("c"));

		// A share of memory sized to 100 KB holds two 39 KB bitmaps but not a 156 KB one.
		float share = 100f / (Runtime.getRuntime().maxMemory() / 1024);
		BitmapPool memory = new BitmapPool(share);
		memory.add("big", bitmap(200));
		assertNull(memory.get("big"));
		memory.add("x", first = bitmap(100));
		memory.add("y", second = bitmap(100));
		assertSame(first, memory.get("x"));
		// Reading "x" above made "y" the least recent, so a third 39 KB bitmap (117 KB in all)
		// pushes out "y".
		memory.add("z", bitmap(100));
		assertNull(memory.get("y"));
		assertSame(first, memory.get("x"));
	}
}
