package com.quatelin;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the text files the library's tests read. */
public class TestFiles {
	public static File write(TemporaryFolder tmp, String name, String text) throws Exception {
		File f = tmp.newFile(name);
		// UTF-8 is used so the bytes don't depend on the platform's default charset.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
