package com.quatelin.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatelin.TestFiles;
import com.quatelin.io.VerifiableDataObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File archive(String entryName) throws Exception {
		File zip = File.createTempFile("one", ".zip", tmp.getRoot());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(entryName));
		out.write('x');
		out.close();
		return zip;
	}

	@Test
	public void zipsFilesAndUnzipsThemElsewhere() throws Exception {
		File a = TestFiles.write(tmp, "a.txt", "alpha");
		File b = TestFiles.write(tmp, "b.txt", "beta");
		File zip = new File(tmp.getRoot(), "set.zip");
		ZipUtil.zip(zip.getPath(), new File[] { a, b }, true, true);
		assertFalse(a.exists());

		File out = tmp.newFolder("out");
		ZipUtil.unZip(zip, out.getPath() + File.separator, true);
		assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), StandardCharsets.UTF_8));

		Hashtable<String, VerifiableDataObject> set = ZipUtil.unZipSet(Files.readAllBytes(zip.toPath()));
		assertArrayEquals("beta".getBytes(StandardCharsets.UTF_8), set.get("b.txt").getInputStream().readAllBytes());

		// an empty alternate location is the working folder
		File here = new File("unzipped-here.txt");
		try {
			ZipUtil.unZip(archive(here.getName()), "", true);
			assertTrue(here.exists());
		} finally {
			here.delete();
		}

		byte[] data = "some bytes".getBytes(StandardCharsets.UTF_8);
		byte[] packed = ZipUtil.zip(data);
		assertFalse(new String(packed, StandardCharsets.ISO_8859_1).contains("some bytes"));
		assertArrayEquals(data, ZipUtil.unZip(packed));
	}

	@Test
	public void zipKeepsSourcesAndUnzipKeepsFoldersAndEmptyArchives() throws Exception {
		File a = TestFiles.write(tmp, "a.txt", "alpha");
		ZipUtil.zip(new File(tmp.getRoot(), "kept.zip").getPath(), new File[] { a });
		assertTrue(a.exists()); // DELETE_ON_ZIP is off

		File zip = new File(tmp.getRoot(), "docs.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("docs/"));
		out.putNextEntry(new ZipEntry("docs/guide.txt"));
		out.write('g');
		out.close();
		File target = tmp.newFolder("docs-out");
		ZipUtil.unZip(zip, target.getPath() + File.separator, true);
		assertEquals("g", new String(Files.readAllBytes(new File(target, "docs/guide.txt").toPath()), StandardCharsets.UTF_8));

		File folder = tmp.newFolder("folder"); // cannot be zipped in place, so it is put back
		File inside = TestFiles.write(tmp, "folder/inside.txt", "kept");
		try {
			ZipUtil.zip(folder);
			fail();
		} catch (Exception expected) {
		}
		assertTrue(inside.exists());

		File empty = new File(tmp.getRoot(), "empty.zip");
		new ZipOutputStream(new FileOutputStream(empty)).close();
		assertFalse(ZipUtil.unZip(empty));
		assertTrue(empty.exists());
	}

	@Test
	public void entriesLeavingTheTargetAreRefused() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.write(1);
		out.close();
		File target = tmp.newFolder("target");
		try {
			ZipUtil.unZip(zip, target.getPath() + File.separator, true);
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("outside"));
		}
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());

		// without forceAlt an entry goes to its own name, which must stay in the working folder
		String up = new File("").getAbsoluteFile().toPath().relativize(tmp.getRoot().toPath()) + "/up.txt";
		try {
			ZipUtil.unZip(archive(up), target.getPath() + File.separator, false);
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("outside"));
		}
		assertFalse(new File(tmp.getRoot(), "up.txt").exists());
	}
}
