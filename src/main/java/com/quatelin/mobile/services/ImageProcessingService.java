/*
 * Applies bitmap rotations and flips inside an Android bound service, and offers static helpers
 * that let a caller block until the service replies. bindHelper starts one MessageThread, which
 * binds to the service and forwards each queued request through the service's Messenger, attaching
 * its own reply Messenger. IncomingHandler applies the operations found in the request bundle and
 * sends the bitmap back under the same id. ThreadHandler stores the reply in a shared map and
 * interrupts the waiting caller, which then takes its result or fails after MAX_WAIT_TIME. All of
 * this state is static and shared by every caller, the message thread and both handlers.
 */
package com.quatelin.mobile.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.graphics.GraphicsUtils;
import com.quatelin.utils.SimpleQueue;

import java.math.BigDecimal;
import java.util.HashMap;

public class ImageProcessingService extends Service {

	// Public static constants
	public static final String IPCD_BITMAP = "bitmapParcelable";
	/**
	 * The value must be the name of a GraphicsUtils.Direction constant, stored as a String,
	 * because the service reads it with valueOf.
	 */
	public static final String IPCI_FLIP = "flipDirection";
	/**
	 * An int angle, passed unchanged to GraphicsUtils.rotateBitmap.
	 */
	public static final String IPCI_ROTATE = "rotationDegree";
	/**
	 * Milliseconds that each blocked call waits for its reply.
	 */
	public static final long MAX_WAIT_TIME = 7000;

	private Messenger messenger = new Messenger(new IncomingHandler());

	/**
	 * Becomes true only in onServiceConnected, so bindHelper returning does not mean processBitmap
	 * can be called yet.
	 */
	private static boolean bound = false;
	private static Messenger serviceMessenger = null;
	/**
	 * Keyed by request id; a reply finds its caller here and its bitmap is put in
	 * blockedCallResponse under the same id.
	 */
	private static HashMap<Integer, Thread> blockedCalls = new HashMap<Integer, Thread>();
	private static HashMap<Integer, Object> blockedCallResponse = new HashMap<Integer, Object>();
	private static MessageThread msgThread = null;
	private static SimpleQueue<Message> msgQueue = new SimpleQueue<Message>();
	private static boolean bindRequested = false;
	private static Context boundContext = null;

	/**
	 * Only records the context and starts the thread; the bind itself happens later on that
	 * thread. Calling this again before the connection is up replaces the context but starts no
	 * second thread while msgThread is set.
	 */
	public static void bindHelper(Context context) {
		if (bound) {
			Debug.log("ImageProcessingService already bound");
		} else {
			boundContext = context;
			bindRequested = true;
			if (msgThread == null) {
				// The constructor runs on this calling thread, so the reply Handler is tied to
				// this thread's Looper; this thread must have one and must not be the one blocked
				// in processBitmap, or replies cannot be delivered and calls time out.
				msgThread = new MessageThread();
				msgThread.start();
			}
		}
	}

	/**
	 * Does nothing unless the connection is already up; clearing bindRequested and msgThread ends
	 * the thread's loop, which then unbinds, and lets a later bindHelper bind anew. A null message
	 * wakes the thread, since the queue's pop swallows interrupts.
	 */
	public static void unbindHelper(Context context) {
		if (bound) {
			bindRequested = false;
			bound = false;
			if (msgThread != null) {
				msgThread = null;
				msgQueue.push(null);
			}
		}
	}

	/**
	 * Adds the bitmap to the caller's own bundle, then blocks for up to MAX_WAIT_TIME.
	 */
	public static Bitmap processBitmap(Bitmap originalBitmap, Bundle operations) throws Exception {
		checkServiceConnection();
		operations.putParcelable(IPCD_BITMAP, originalBitmap);
		Message msg = Message.obtain();
		msg.setData(operations);
		return waitForResponse(msg);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) throws Exception {
		Bundle operations = new Bundle();
		operations.putInt(ImageProcessingService.IPCI_ROTATE, angle);
		return processBitmap(bitmap, operations);
	}

	private static void checkServiceConnection() throws Exception {
		if (!bound) {
			throw new Exception("Service helper not bound, call bindHelper(context); first");
		}
	}

	private static synchronized int generateId() {
		// Current time in milliseconds, truncated by intValue to its low 32 bits, so two calls
		// within the same millisecond get the same id.
		return new BigDecimal(System.currentTimeMillis()).intValue();
	}

	private static Bitmap waitForResponse(Message msg) throws Exception {
		int id = generateId();
		Object response;
		Object lockMonitor = new Object();

		// Registered before the message is queued, so a reply cannot arrive before its waiter can
		// be found.
		blockedCalls.put(id, Thread.currentThread());
		msg.what = id;
		msgQueue.push(msg);

		// lockMonitor is local and never notified, so the wait ends only through ThreadHandler's
		// interrupt, which lands in the ignored catch, or through the timeout.
		synchronized (lockMonitor) {
			try {
				lockMonitor.wait(MAX_WAIT_TIME);
			} catch (Exception ignore) {
			}

		}

		// No entry for the id means no reply arrived within the wait, whatever woke the thread.
		// Both entries are taken out, so neither the thread nor the bitmap stays in the maps.
		blockedCalls.remove(id);
		if ((response = blockedCallResponse.remove(id)) == null) {
			throw new Exception("Service did not respond within time limits");
		} else {
			if (response instanceof Throwable) {
				throw new Exception((Throwable) response);
			} else {
				if (response instanceof Bitmap) {
					return (Bitmap) response;
				} else {
					throw new Exception("Response object was not a bitmap object");
				}
			}

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Requests are handled by IncomingHandler on the Looper of the thread that created this
		// service instance.
		return messenger.getBinder();
	}

	private static class MessageThread extends Thread {

		private ThreadServiceConnection serviceConnection;
		private Messenger responseHandler;

		public MessageThread() {
			serviceConnection = new ThreadServiceConnection();
			responseHandler = new Messenger(new ThreadHandler());
		}

		public void run() {
			Debug.log("MessageThread started");
			Debug.log("MessageThread Binding to ImageProcessingService");
			boundContext.bindService(new Intent(boundContext, ImageProcessingService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);

			// Ends when unbindHelper clears the flags or when msgThread no longer points at this
			// thread.
			while (bindRequested && msgThread == this) {
				try {
					// A null entry, as pushed by unbindHelper, only makes the loop recheck its
					// condition.
					Message msg = msgQueue.pop();
					if (msg != null) {
						Debug.log("MessageThread sending message with id: " + msg.what);
						// Set here so the service replies to this thread's ThreadHandler.
						msg.replyTo = responseHandler;
						// If the connection has dropped, serviceMessenger is null and the send
						// throws; the catch logs it and the caller times out.
						serviceMessenger.send(msg);
					}
				} catch (Exception e) {
					Debug.log("Problem sending msg", e);
				}
			}

			Debug.log("MessageThread unbinding from ImageProcessingService");
			try {
				boundContext.unbindService(serviceConnection);
			} catch (Exception e) {
				Debug.log("Problem unbinding helper", e);
			}

			Debug.log("MessageThread ending");
		}
	}

	private static class ThreadServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Debug.log("ImageProcessingService connected");
			// These two fields are what checkServiceConnection and the send loop read.
			serviceMessenger = new Messenger(service);
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Debug.log("ImageProcessingService disconnected");
			serviceMessenger = null;
			bound = false;
		}
	}

	private static class ThreadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try {
				Debug.log("ImageProcessingThread received response for id: " + msg.what);
				// Stored before the interrupt so the woken caller finds it; a reply without a
				// bitmap stores null, which the caller reports as a timeout.
				blockedCallResponse.put(msg.what, msg.getData().get(IPCD_BITMAP));
				Thread t = blockedCalls.get(msg.what);
				if (t != null) {
					synchronized (t) {
						t.interrupt();
					}
				} else {
					// A reply with no registered waiter, such as one after its caller timed out,
					// is dropped and logged.
					blockedCallResponse.remove(msg.what);
					throw new Exception("Received response but noone waiting for id " + msg.what);
				}

			} catch (Exception e) {
				Debug.log("Problem with response from ImageProcessingService", e);
			}
		}
	}

	private static class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Debug.log("ImageProcessingService received a message");
			Bundle data = msg.getData();
			// A request without a bitmap gets no reply, so its caller times out.
			if (data != null && data.containsKey(IPCD_BITMAP)) {
				Bitmap newBmp = (Bitmap) data.getParcelable(IPCD_BITMAP);
				// Every rotate or flip key present is applied in the order keySet returns them; a
				// failed step keeps the bitmap from the step before.
				for (String key : data.keySet()) {
					if (key.equals(IPCI_ROTATE)) {
						try {
							newBmp = GraphicsUtils.rotateBitmap(newBmp, data.getInt(IPCI_ROTATE));
						} catch (Exception e) {
							Debug.log("Problem rotating", e);
						}
					}

					if (key.equals(IPCI_FLIP)) {
						try {
							// valueOf throws on an unknown name; the catch then skips the flip.
							newBmp = GraphicsUtils.flipBitmap(newBmp,
									GraphicsUtils.Direction.valueOf(data.getString(IPCI_FLIP)));
						} catch (Exception e) {
							Debug.log("Problem flipping", e);
						}
					}
				}

				sendResponse(msg.replyTo, msg.what, newBmp);
			} else {
				Debug.log("No bitmap provided");
			}
		}
	}

	/**
	 * The bitmap is not recycled here: within one process the caller receives this very bitmap.
	 * Send failures are only logged, so the caller then times out.
	 */
	private static void sendResponse(Messenger messenger, int id, Bitmap bitmap) {
		try {
			Message msg = Message.obtain();
			msg.what = id;
			Bundle bundle = new Bundle();
			bundle.putParcelable(IPCD_BITMAP, bitmap);
			msg.setData(bundle);
			messenger.send(msg);
		} catch (Exception e) {
			Debug.log("Problem sending message back", e);
		}
	}
}
