package com.quatelin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatelin.events.Event;

import com.quatelin.date.Reoccurrence;
import com.quatelin.geolocation.LocationPoint;
import com.quatelin.geolocation.LocationProvider;
import com.quatelin.geolocation.LocationRequest;
import com.quatelin.os.OS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void detectsTheDesktopSystemItRunsOn() {
		assertEquals(OS.OSType.LINUX, OS.name);
		assertEquals(new File(System.getProperty("user.home")), OS.userBasePath);
	}

	@Test
	public void findQuotedAssignmentMatchesTheKeyInAnyCase() {
		assertEquals("x", StringUtils.findQuotedAssignment("Name=\"x\"", "Name"));
	}

	@Test
	public void locationRequestReachesAProvidersPoint() throws Exception {
		LocationRequest request = new LocationRequest(LocationRequest.Granularity.COARSE, false);
		// no wireless hardware is reachable off Android, so the scan finds none
		assertEquals(0, request.getNetworkList().size());
		LocationProvider provider = new LocationProvider() {
			protected LocationPoint obtainLocationPoint(LocationRequest req) {
				LocationPoint point = new LocationPoint(59.5, 10.75);
				point.setGranularity(req.getGranularity());
				return point;
			}

			protected LocationPoint obtainLocationPoint() {
				return null;
			}
		};
		LocationPoint point = provider.getLocationPoint(request);
		assertTrue(point.getResultTime() >= 0);
		String text = point.toString();
		assertTrue(text, text.contains("Latitude:     59.5") && text.contains("Granularity:  COARSE")
				&& text.contains("City:"));
		LocationPoint copy = new LocationPoint();
		copy.clone(point);
		assertEquals(point.getLon(), copy.getLon());
	}

	@Test
	public void utilitiesAndReoccurrence() throws Exception {
		File f = tmp.newFile("bin");
		Files.write(f.toPath(), "head NAME=old tail".getBytes(StandardCharsets.ISO_8859_1));
		BinaryUtils.inject(f, "NAME=old", "NAME=new");
		assertEquals("head NAME=new tail", new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));

		assertArrayEquals(new String[] { "a,b", "c" }, StringUtils.splitQuotedString("\"a,b\",c", ','));
		assertEquals("x", StringUtils.findQuotedAssignment("KEY=\"x\"", "key"));
		assertEquals("1 day 1 hour 1 minute",
				DateUtils.getDateDifference(new Date(90061001L), new Date(0)).toString());

		TwoWayMap<String, Integer> map = new TwoWayMap<String, Integer>();
		map.put("one", 1);
		assertEquals("one", map.getKey(1));
		map.put("one", 2);
		assertNull(map.getKey(1));
		HashMap<String, Integer> other = new HashMap<String, Integer>(map);
		map.put("two", null);
		assertFalse(map.equals(other)); // an extra key
		other.put("two", 3);
		assertFalse(map.equals(other)); // a null value against another

		int[] words = { 0x11223344 };
		new ByteSwapper(new int[] { 3, 2, 1, 0 }).swap(words);
		assertEquals(0x44332211, words[0]);
		assertArrayEquals(new byte[] { 1, 2 }, ByteUtils.depad(ByteUtils.pad(new byte[] { 1, 2 }, 8)));
		assertArrayEquals(new byte[] { 1, 2 }, ByteUtils.depad(ByteUtils.pad(new byte[] { 1, 2 }, 200)));

		List<Event> events = Arrays.asList(new Event("a"), new Event("b"));
		assertSame(events.get(1), CollectionUtils.fieldContains(events, "name", "b", 0)); // a private field
		assertNull(CollectionUtils.methodContains(new ArrayList<Event>(), "getName", "b", 0));
		assertEquals(212.0, TemperatureUtils.celsiusToFahrenheit(100), 0);

		assertEquals(3L * 24 * 60 * 60 * 1000, new Reoccurrence(Reoccurrence.Interval.DAYS, 3).interval);
	}

	private static void blocked(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(10);
	}

	@Test
	public void queueWakesItsTakerOnPushAndInsert() throws Exception {
		SimpleQueue<String> queue = new SimpleQueue<String>();
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		blocked(() -> got.add("get " + queue.get()));
		blocked(() -> got.add("pop " + queue.pop()));
		queue.push("a"); // one item wakes both the one looking and the one taking
		assertEquals(new HashSet<String>(Arrays.asList("get a", "pop a")),
				new HashSet<String>(Arrays.asList(got.poll(10, TimeUnit.SECONDS), got.poll(10, TimeUnit.SECONDS))));
		blocked(() -> got.add("pop " + queue.pop()));
		queue.insert(0, "b");
		assertEquals("pop b", got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void nearestDateStringComparesTheWholeDate() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		assertTrue(DateUtils.getNearestDateString(c.getTime()).startsWith("Yesterday at"));
		c.add(Calendar.YEAR, -1);
		assertEquals(c.getTime().toString(), DateUtils.getNearestDateString(c.getTime()));
		c.add(Calendar.DATE, 1);
		assertEquals(c.getTime().toString(), DateUtils.getNearestDateString(c.getTime()));
	}
}
