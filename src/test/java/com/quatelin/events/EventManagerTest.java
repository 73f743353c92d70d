package com.quatelin.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventManagerTest {
	/**
	 * The test calls notifyListeners directly, so run and onStop are left empty.
	 */
	private static class Manager extends EventManager {
		public void run() {
		}

		protected void onStop() {
		}
	}

	/**
	 * Records each event heard as tag:name=data.
	 */
	private static EventListener listener(final LinkedBlockingQueue<String> heard, final String tag, final Event... events) {
		return new EventListener() {
			public void onEvent(Event event) {
				heard.add(tag + ":" + event.getName() + "=" + event.getData());
			}

			public Event[] getEvents() {
				return events;
			}
		};
	}

	@Test
	public void eventsReachListenersOfTheSameNameWhoseDataMatches() throws Exception {
		LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		Manager manager = new Manager();
		manager.addListener(listener(heard, "any", new Event("scan"), new Event("update")));
		Event onlyX = new Event("scan");
		onlyX.setData("x");
		// picky hears "scan" only when its data is "x".
		EventListener picky = listener(heard, "picky", onlyX);
		manager.addListener(picky);

		// a fresh instance with the same name finds the listeners
		manager.notifyListeners(new Event("scan"), "y");
		// Data "y" does not match picky's "x", so only "any" hears the event.
		assertEquals("any:scan=y", heard.poll(10, TimeUnit.SECONDS));
		// The short wait confirms that no second notice follows.
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));

		manager.notifyListeners(new Event("update"), 1);
		assertEquals("any:update=1", heard.poll(10, TimeUnit.SECONDS));

		// a listener registered with the very event object that is fired keeps its own data
		Event shared = new Event("update");
		shared.setData("z");
		manager.addListener(listener(heard, "shared", shared));
		manager.notifyListeners(shared, 2);
		// Only "any" hears; the shared listener still expects "z", not the 2 fired with it.
		assertEquals("any:update=2", heard.poll(10, TimeUnit.SECONDS));
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));

		manager.removeListener(picky);
		// After removal, even matching data "x" no longer reaches picky.
		manager.notifyListeners(new Event("scan"), "x");
		assertEquals("any:scan=x", heard.poll(10, TimeUnit.SECONDS));
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
	}
}
