package com.quatelin.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatelin.resource.SharedResource;
import com.quatelin.utils.JarTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ClassLoadingTest {
	/** The class the loaders load from bytes, a zip or a jar. */
	public static class Sample {
		public String toString() {
			return "sample";
		}
	}

	private static final String NAME = Sample.class.getName();
	/**
	 * A nested class keeps its '$', e.g. com/quatelin/reflect/ClassLoadingTest$Sample.class.
	 */
	private static final String ENTRY = NAME.replace('.', '/') + ".class";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] sampleBytes() throws Exception {
		// The leading "/" makes the lookup absolute rather than relative to this package.
		try (InputStream in = Sample.class.getResourceAsStream("/" + ENTRY)) {
			return in.readAllBytes();
		}
	}

	/** A jar with a manifest, the sample class and a text resource. */
	private File sampleJar() throws Exception {
		File jar = new File(tmp.getRoot(), "sample.jar");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The manifest passed here is written as the first entry, where JarInputStream looks for
		// it.
		ZipOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		out.putNextEntry(new ZipEntry(ENTRY));
		out.write(sampleBytes());
		out.putNextEntry(new ZipEntry("data/note.txt"));
		out.write("in the jar".getBytes(StandardCharsets.UTF_8));
		out.close();
		return jar;
	}

	private static String text(InputStream in) throws Exception {
		try (InputStream s = in) {
			return new String(s.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void byteAndZipLoadersDefineClassesOfTheirOwn() throws Exception {
		ByteClassLoader bytes = new ByteClassLoader();
		// Takes a resource path as well as a binary name; the second call returns the class
		// already defined rather than defining it again.
		Class<?> c = bytes.loadClass("/" + ENTRY, sampleBytes());
		assertSame(bytes, c.getClassLoader());
		assertEquals("sample", c.getDeclaredConstructor().newInstance().toString());
		assertSame(c, bytes.loadClass(NAME, sampleBytes()));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry(ENTRY));
		out.write(sampleBytes());
		out.putNextEntry(new ZipEntry("data/note.txt"));
		out.write("zipped".getBytes(StandardCharsets.UTF_8));
		out.close();
		ZipClassLoader zipLoader = new ZipClassLoader(zip.toByteArray());
		Class<?> z = zipLoader.loadClass(NAME);
		assertSame(zipLoader, z.getClassLoader());
		assertSame(z, zipLoader.loadClass(NAME));
		// Platform classes come from the parent.
		assertSame(String.class, zipLoader.loadClass("java.lang.String"));
		// getResourceAsStream accepts a leading "/", getResource a plain path; both reach the same
		// entry.
		assertEquals("zipped", text(zipLoader.getResourceAsStream("/data/note.txt")));
		assertEquals("zipped", text(zipLoader.getResource("data/note.txt").openStream()));
	}

	@Test
	public void jarLoadersReachTheJarsAddedToThem() throws Exception {
		File jar = sampleJar();

		// Starts with no URLs; the jar is added afterwards.
		JarLoader jarLoader = new JarLoader(new URL[] {});
		jarLoader.addFile(jar.getAbsolutePath());
		assertEquals("in the jar", text(jarLoader.getResourceAsStream("data/note.txt")));

		OverridingClassLoader overriding = new OverridingClassLoader(new URL[] { jar.toURI().toURL() });
		Class<?> o = overriding.loadClass(NAME);
		assertSame(overriding, o.getClassLoader());
		// The jar's copy is defined by this loader even though the parent can load Sample, so the
		// two classes differ.
		assertNotSame(Sample.class, o);
		assertEquals("in the jar", text(overriding.getResourceAsStream("data/note.txt")));

		// With a null parent only bootstrap classes are visible, so Sample can only come from the
		// added jar.
		URLClassLoader plain = new URLClassLoader(new URL[0], null);
		RuntimeLoader.addFile(jar, plain);
		assertSame(plain, plain.loadClass(NAME).getClassLoader());
	}

	@Test
	public void jarToolsAndSharedResourceWriteIntoJars() throws Exception {
		File jar = sampleJar();
		File extra = new File(tmp.getRoot(), "note.txt");
		Files.write(extra.toPath(), "added".getBytes(StandardCharsets.UTF_8));

		File second = new File(tmp.getRoot(), "second.txt");
		Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));

		JarTools.addToJar(jar, new File[] { extra }, "/data"); // replaces data/note.txt
		try (JarInputStream j = new JarInputStream(new FileInputStream(jar))) { // still read as the manifest
			assertEquals("1.0", j.getManifest().getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION));
		}
		JarTools.addManifestAttributes(jar, Collections.singletonMap("Built-By", "test"));
		JarTools.addToJar(jar, new File[] { second }, "/data"); // a second addition keeps the manifest
		SharedResource.share(jar, new File[] { new File("a.jar"), new File("b.jar") });

		try (JarFile j = new JarFile(jar)) {
			assertEquals("added", text(j.getInputStream(j.getEntry("data/note.txt"))));
			assertTrue(j.getEntry(ENTRY) != null);
			assertEquals("second", text(j.getInputStream(j.getEntry("data/second.txt"))));
			// The attribute added before the second addToJar is still there.
			assertEquals("test", j.getManifest().getMainAttributes().getValue("Built-By"));
			Properties shared = new Properties();
			shared.load(j.getInputStream(j.getEntry("data/resource.shared")));
			// Names are joined with a ';' after each one, including the last.
			assertEquals("a.jar;b.jar;", shared.getProperty("resource"));
		}
	}
}
