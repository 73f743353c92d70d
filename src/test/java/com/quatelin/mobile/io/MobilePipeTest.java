package com.quatelin.mobile.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quatelin.mobile.application.AndroidApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidApplication.class)
public class MobilePipeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes its bytes into the pipe as soon as it gets the pipe's write end. */
	private static MobilePipe.PipeWriter writing(final byte[] data) {
		return new MobilePipe.PipeWriter() {
			public void setFileDescriptor(FileDescriptor fd) {
				try (FileOutputStream out = new FileOutputStream(fd)) {
					out.write(data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/**
	 * Polls every 10 ms for up to 1000 rounds, about ten seconds. It returns quietly on timeout,
	 * so the assertion after it is what reports the failure.
	 */
	private static void waitFor(File file, long length) throws InterruptedException {
		for (int i = 0; i < 1000 && !(file.exists() && file.length() >= length); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void readerCopiesThePipeIntoItsFileAndDropsWhatComesWhilePaused() throws Exception {
		File copy = new File(folder.getRoot(), "copy");
		new MobilePipe(writing("piped data".getBytes("UTF-8")), new PausableFilePipeReader(copy.getPath()));
		waitFor(copy, 10);
		assertArrayEquals("piped data".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));

		File dropped = new File(folder.getRoot(), "dropped");
		PausableFilePipeReader paused = new PausableFilePipeReader(dropped);
		paused.pause();
		new MobilePipe(writing("piped data".getBytes("UTF-8")), paused);
		waitFor(dropped, 0);
		// A length of 0 only waits for the file to exist. This pause gives a paused reader that
		// still wrote anything time to show it before the length is checked.
		Thread.sleep(200);
		assertEquals(0, dropped.length());
	}
}
