package com.quatelin.mobile.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.quatelin.mobile.application.AndroidApplication;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.net.MobileNetworkManager;
import com.quatelin.mobile.social.SocialAdapter;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialAdapterListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class FacebookAdapterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Settings settings;
	private Activity activity;
	/**
	 * Callbacks may arrive on other threads; the queue lets next() wait for each outcome in order.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/** Writes each outcome as "complete|error|canceled requestId detail". */
	private final SocialAdapterListener listener = new SocialAdapterListener() {
		public void onComplete(int requestId, String id) {
			events.add("complete " + requestId + " " + id);
		}

		public void onCanceled(int requestId) {
			events.add("canceled " + requestId);
		}

		public void onDataUploaded(long dataId, long uploaded) {
		}

		public void onError(int requestId, int code, int subcode, String message) {
			events.add("error " + requestId + " " + code);
		}

		public void onError(int requestId, Throwable error) {
			events.add("error " + requestId + " " + error.getClass().getSimpleName());
		}
	};

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// Synchronous commits make each value written here readable by the adapter built right
		// after.
		settings = new Settings(app, "TalviRel", Context.MODE_PRIVATE);
		settings.setCommitType(Settings.CommitType.Synchronous);
		Settings.setInstance(settings);
		MobileNetworkManager.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String next() throws InterruptedException {
		// Returns null if nothing arrives within ten seconds, which fails the comparing assertion
		// instead of hanging.
		return events.poll(10, TimeUnit.SECONDS);
	}

	private FacebookAdapter loggedIn() throws Exception {
		settings.putString(FacebookAdapter.FACEBOOK_ACCESS_TOKEN, "token");
		// One hour ahead (3,600,000 ms), so the stored token is still valid.
		settings.putLong(FacebookAdapter.FACEBOOK_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() + 3600000);
		return new FacebookAdapter(activity, "app", folder.getRoot());
	}

	@Test
	public void loginNeedsTheServiceUnlessAGivenSessionIsValid() throws Exception {
		FacebookAdapter adapter = new FacebookAdapter(activity, "app", folder.getRoot());
		// With no stored token, login ends in a DialogError under LOGIN_ACTIVITY_RESULT_ID and the
		// adapter stays logged out.
		adapter.login(new String[] { "publish_actions" }, listener);
		assertEquals("error " + FacebookAdapter.LOGIN_ACTIVITY_RESULT_ID + " DialogError", next());
		assertFalse(adapter.isLoggedIn());

		// The expiry is passed as a string of epoch milliseconds, one hour ahead.
		adapter.preLogin("token", Long.toString(System.currentTimeMillis() + 3600000));
		adapter.login(new String[] { "publish_actions" }, listener);
		assertEquals("complete " + FacebookAdapter.LOGIN_ACTIVITY_RESULT_ID + " Authorized", next());
		adapter.logout();
		// Logout is checked by polling, up to 200 × 10 ms = 2 seconds.
		for (int i = 0; i < 200 && adapter.isLoggedIn(); i++) {
			Thread.sleep(10);
		}
		assertFalse(adapter.isLoggedIn());
	}

	@Test
	public void anAdapterStartedWithoutAnIdUsesTheStoredOneAndAnExtendedTokenKeepsItsExpiry() throws Exception {
		loggedIn();
		// The adapter built by loggedIn() leaves "app" stored, and an adapter given a null id
		// picks it up.
		FacebookAdapter adapter = new FacebookAdapter(activity, null, folder.getRoot());
		assertEquals("app", adapter.getId());

		// A session that the Facebook service extends.
		final long expiry = System.currentTimeMillis() + 7200000;
		// The private field is swapped by name; renaming "facebook" breaks this test.
		Field facebook = FacebookAdapter.class.getDeclaredField("facebook");
		facebook.setAccessible(true);
		facebook.set(adapter, new Facebook("app") {
			public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
				setAccessToken("extended");
				setAccessExpires(expiry);
				serviceListener.onComplete(new Bundle());
				return true;
			}
		});
		adapter.extendAccessToken(listener);
		// getPreLoginData gives the token and its expiry as a string, the same form preLogin
		// takes.
		assertEquals(Arrays.asList("extended", Long.toString(expiry)), Arrays.asList(adapter.getPreLoginData()));
	}

	@Test
	public void postsAndUploadsEndInTheirErrorOrCancel() throws Exception {
		FacebookAdapter adapter = loggedIn();
		adapter.post("hello", listener);
		// Each failure is reported under the request id of its kind: WALL_POST_RESPONSE for posts,
		// POST_DATA_RESPONSE for uploads.
		assertEquals("error " + FacebookAdapter.WALL_POST_RESPONSE + " IOException", next());
		adapter.postData(SocialAdapter.DataType.Picture, SocialAdapter.Privacy.Friends, "42", "/photo.jpg", "caption", listener);
		assertEquals("error " + SocialAdapter.POST_DATA_RESPONSE + " IOException", next());

		// While paused, a queued upload sends no event for 200 ms; cancelling it then reports
		// canceled. The finally block resumes uploads even if an assertion fails.
		adapter.pauseUploads();
		try {
			assertTrue(adapter.uploadsPaused());
			long id = adapter.postData(SocialAdapter.DataType.Video, SocialAdapter.Privacy.Public, null, "/clip.mp4", "clip", listener);
			assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
			adapter.cancelPost(id);
			assertEquals("canceled " + SocialAdapter.POST_DATA_RESPONSE, next());
		} finally {
			adapter.resumeUploads();
		}
	}

	@Test
	public void albumAndFriendSyncRunsToItsErrorsKeepsTheCachedListsAndStops() throws Exception {
		List<SocialPath> albums = new ArrayList<SocialPath>(Arrays.asList(new FacebookAlbum("Trip", "7",
				folder.newFile("cover.jpg").toURI().toURL(), 3, "70", false)));
		// Cached lists stored before the adapter exists reach the data listener as soon as it is
		// set, albums first.
		settings.put(FacebookAdapter.ALBUM_LIST, albums);
		settings.put(FacebookAdapter.FRIEND_LIST, new ArrayList<SocialContact>(Arrays.asList(new SocialContact("9", "Ann"))));
		final List<String> data = new ArrayList<String>();
		FacebookAdapter adapter = loggedIn();
		adapter.setDataListener(new SocialAdapterDataListener() {
			public void onFriendListAvailable(List<SocialContact> friendList) {
				data.add("friend " + friendList.get(0).getName());
			}

			public void onPathListAvailable(List<SocialPath> pathList) {
				data.add("album " + pathList.get(0).getPathName());
			}

			public void onPathImageAvailable(SocialPath path) {
				data.add("image " + path.getPathName());
			}
		});
		assertEquals(Arrays.asList("album Trip", "friend Ann"), data);

		adapter.startAsyncDataService(new Bundle());
		// The start intent is taken from the activity and run by hand.
		Intent started = shadowOf(activity).getNextStartedService();
		FacebookAdapterService service = Robolectric.buildService(FacebookAdapterService.class, started).create()
				.startCommand(0, 1).get();
		// Up to 200 × 50 ms = 10 seconds for the service to stop itself.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The failed sync adds no callbacks and leaves the cached lists in place.
		assertEquals(Arrays.asList("album Trip", "friend Ann"), data);
		assertEquals(1, adapter.getPathList().size());
		assertEquals("Ann", adapter.getContactList().get(0).getName());
	}

	@Test
	public void aStartWhileOneJobRunsLetsItFinishBeforeStoppingAndFreeingWifi() throws Exception {
		final BlockingQueue<SocialAdapterListener> albums = new LinkedBlockingQueue<SocialAdapterListener>();
		final BlockingQueue<SocialAdapterListener> friends = new LinkedBlockingQueue<SocialAdapterListener>();
		ServiceController<FacebookAdapterService> controller = Robolectric.buildService(FacebookAdapterService.class,
				new Intent().putExtra(FacebookAdapterService.INTENT_WORKING_PATH, folder.getRoot().getPath())).create();
		FacebookAdapterService service = controller.get();
		Field adapter = FacebookAdapterService.class.getDeclaredField("facebookAdapter");
		adapter.setAccessible(true);
		// Requests wait until the test answers them.
		adapter.set(service, new FacebookAdapter(null, null, null) {
			public boolean isLoggedIn() {
				return true;
			}

			public void request(String path, Bundle params, String method, int id, SocialAdapterListener l) {
				(path.equals("me/albums") ? albums : friends).add(l);
			}
		});
		Field lock = FacebookAdapterService.class.getDeclaredField("wifiLock");
		lock.setAccessible(true);
		WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) lock.get(service);

		// The first start asks for friends first; the album job follows once that answer arrives.
		controller.startCommand(0, 1);
		friends.poll(10, TimeUnit.SECONDS).onError(0, new Exception("offline"));
		// Started again while the album job runs, then while the new friend job runs.
		controller.startCommand(0, 2);
		SocialAdapterListener friend = friends.poll(10, TimeUnit.SECONDS);
		albums.poll(10, TimeUnit.SECONDS).onError(0, new Exception("offline"));
		controller.startCommand(0, 3);
		albums.poll(10, TimeUnit.SECONDS).onError(0, new Exception("offline"));
		// Two restarts came in during the jobs; the service keeps running and holds the Wi-Fi lock
		// while the friend request from the second start is unanswered.
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertTrue(wifiLock.isHeld());
		friend.onError(0, new Exception("offline"));
		// Answering the last pending request stops the service and frees the lock.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(wifiLock.isHeld());
	}

	@Test
	public void authErrorsInAGraphReplyOpenTheLoginActivity() {
		FacebookAdapterListener listener = new FacebookAdapterListener(activity, Activity.class, null) {
			public void onComplete(int requestId, String id) {
			}

			public void onCanceled(int requestId) {
			}

			public void onDataUploaded(long dataId, long uploaded) {
			}
		};
		// Code 404 is not one of the auth errors, so no activity starts.
		listener.onError(1, new Exception("{\"error\":{\"code\":404,\"subcode\":1,\"message\":\"gone\"}}"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// The exception message is read as a Graph error object; code 250 with subcode 463 opens
		// the given activity with code, subcode and message as extras.
		listener.onError(1, new Exception("{\"error\":{\"code\":250,\"subcode\":463,\"message\":\"expired\"}}"));
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity.class.getName(), login.getComponent().getClassName());
		assertEquals(FacebookAdapterListener.ERROR_RANGE_LOW_API, login.getIntExtra(SocialAdapterListener.ERROR_CODE, 0));
		assertEquals(FacebookAdapterListener.ERROR_SUBCODE_TOKEN_EXPIRED, login.getIntExtra(SocialAdapterListener.ERROR_SUBCODE, 0));
		assertEquals("expired", login.getStringExtra(SocialAdapterListener.ERROR_MESSAGE));
	}
}
