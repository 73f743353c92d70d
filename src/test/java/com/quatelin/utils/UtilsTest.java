package com.quatelin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Calendar;
import java.util.Date;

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

		int[] words = { 0x11223344 };
		new ByteSwapper(new int[] { 3, 2, 1, 0 }).swap(words);
		assertEquals(0x44332211, words[0]);
		assertArrayEquals(new byte[] { 1, 2 }, ByteUtils.depad(ByteUtils.pad(new byte[] { 1, 2 }, 8)));
		assertEquals(212.0, TemperatureUtils.celsiusToFahrenheit(100), 0);

		assertEquals(3L * 24 * 60 * 60 * 1000, new Reoccurrence(Reoccurrence.Interval.DAYS, 3).interval);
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
