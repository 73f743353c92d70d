/*
 * Stand-in for the Facebook Android SDK's Util (sign-in service; no SDK with the members the code
 * calls is served): the log switch and the pause, resume and cancel state that uploads of
 * AsyncFacebookRunner follow.
 */
package com.facebook.android;

import java.util.HashSet;
import java.util.Set;

public final class Util {

	public static boolean ENABLE_LOG = false;

	private static final Object lock = new Object();
	private static boolean paused = false;
	private static final Set<Long> canceled = new HashSet<Long>();

	public static void pauseUploads() {
		synchronized (lock) {
			paused = true;
		}
	}

	public static void resumeUploads() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	public static void cancelUpload(long id) {
		synchronized (lock) {
			canceled.add(id);
			lock.notifyAll();
		}
	}

	/**
	 * Blocks while uploads are paused.
	 *
	 * @return true when the upload with this id was canceled (the cancel is then used up)
	 */
	static boolean awaitUpload(long id) throws InterruptedException {
		synchronized (lock) {
			while (paused && !canceled.contains(id)) {
				lock.wait();
			}
			return canceled.remove(id);
		}
	}
}
