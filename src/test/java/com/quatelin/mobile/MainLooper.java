package com.quatelin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a blocking library call on another thread while the test's (main) thread delivers the
 * messages and broadcasts it waits for, as the main looper of a device would.
 */
public final class MainLooper {
	public static <T> T whileLooping(Callable<T> call) throws Exception {
		// One worker thread runs the call while this thread keeps looping.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<T> future = executor.submit(call);
			while (!future.isDone()) {
				// Runs what is queued on the main looper; without it, a call waiting on the main
				// thread never finishes.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			// A failure in the call is rethrown here, wrapped in an ExecutionException.
			return future.get();
		} finally {
			executor.shutdown();
		}
	}
}
