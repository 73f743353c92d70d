package com.quatelin.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings open() {
		Settings settings = new Settings(RuntimeEnvironment.getApplication(), "store", Context.MODE_PRIVATE);
		// A synchronous commit lets a Settings opened right after see the write.
		settings.setCommitType(Settings.CommitType.Synchronous);
		return settings;
	}
	
	@Test
	public void storedObjectComesBackThroughANewStoreOfTheSameName() throws Exception {
		// Each open() builds a new instance on the same "store" name, so the data must come from
		// storage.
		open().put("list", new ArrayList<String>(Arrays.asList("a", "b")));
		open().putLong("count", 7L);
		
		Settings reopened = open();
		// The stored ArrayList comes back equal to the list put in.
		assertEquals(Arrays.asList("a", "b"), reopened.get("list", null));
		assertEquals(7L, reopened.getLong("count", 0L));
	}
	
	@Test
	public void absentKeysGiveDefaultsAndRemoveForgets() throws Exception {
		Settings settings = open();
		assertNull(settings.get("missing", null));
		assertTrue(settings.getBoolean("missing", true));
		
		settings.putString("name", "x");
		settings.remove("name");
		// The removal reaches storage, since a fresh instance no longer sees the key.
		assertFalse(open().contains("name"));
		assertEquals("d", open().getString("name", "d"));
	}
}
