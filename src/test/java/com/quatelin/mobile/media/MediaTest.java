package com.quatelin.mobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.quatelin.gui.Dimension;
import com.quatelin.mobile.application.AndroidApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void videoFragmentReadsItsFileAndKeepsWhatItDidNotCreate() throws Exception {
		File clip = folder.newFile("clip.mp4");
		// Both files are empty on disk. Only the metadata registered here sets clip.mp4 apart from
		// empty.mp4, so it decides the length, the resolution and isRecorded.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");

		// A saved fragment comes back with a new metadata reader.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new VideoFragment(clip.getPath()));
		VideoFragment fragment = (VideoFragment) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(1500, fragment.getLength());
		assertTrue(fragment.isRecorded());
		Dimension resolution = fragment.getResolution();
		assertEquals(640, resolution.width);
		assertEquals(480, resolution.height);
		assertFalse(new VideoFragment(folder.newFile("empty.mp4").getPath()).isRecorded());

		File imported = folder.newFile("imported.mp4");
		// An imported fragment refuses to delete a file it did not create, and imported.mp4
		// survives.
		assertFalse(new VideoFragment(imported.getPath(), VideoFragment.CreationType.Imported).delete());
		// While locked, delete must fail and leave the file in place.
		fragment.lock();
		assertFalse(fragment.delete());
		fragment.unlock();
		assertTrue(fragment.delete());
		assertFalse(clip.exists());
		assertTrue(imported.exists());
	}

	@Test
	public void galleryInsertsAnImageFile() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try {
			// A missing file has to throw FileNotFoundException rather than insert an entry or
			// return null.
			MediaUtils.Gallery.insertImage(resolver, new File(folder.getRoot(), "missing.png").getPath(), "t", "d");
			fail("a missing file was inserted");
		} catch (FileNotFoundException expected) {
		}

		File image = folder.newFile("image.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// Native graphics mode makes compress write real PNG bytes, so the file holds a
			// decodable image.
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String uri = MediaUtils.Gallery.insertImage(resolver, image.getPath(), "title", "description");
		// The returned uri is the uri the insert went to, followed by "/" and the new row.
		assertTrue(uri, uri.startsWith(shadowOf(resolver).getInsertStatements().get(0).getUri() + "/"));
		assertEquals("title", shadowOf(resolver).getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
	}
}
