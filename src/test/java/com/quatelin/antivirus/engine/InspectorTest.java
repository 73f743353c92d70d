package com.quatelin.antivirus.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatelin.JSON.JSONObject;
import com.quatelin.inspector.Criteria;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.io.inspector.InspectableFile;
import com.quatelin.io.inspector.criteria.ContainsBytesCriteria;
import com.quatelin.net.inspector.InspectableWebsite;
import com.quatelin.net.inspector.WebsiteInspector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules the scans rest on: criteria chains built from database rules, size operators,
 * zip and jar detection, looking inside archives, website rules.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest {

	/**
	 * Each test gets its own empty folder, so the file names below never collide across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Files.write truncates an existing file, so calling this again with the same name replaces
	 * the earlier content.
	 */
	private File file(String name, byte[] content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * Writes a zip holding one entry. Callers give names whose extension disagrees with the
	 * content, so detection must read the bytes.
	 */
	private File zip(String name, String entry, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes());
		}
		return file;
	}

	private static boolean matches(Criteria criteria, File file) throws Exception {
		return criteria.matches(new InspectableFile(file));
	}

	@Test
	public void fileRuleMatchesOnlyWhenEveryCriterionMatches() throws Exception {
		// the unknown key re-attaches the name criterion to itself, which must not loop
		Criteria rule = CriteriaFactory.getFileCriteria(new JSONObject(
				"{\"name\": {\"contains\": \"bad\"}, \"unknown\": 1, \"size\": \"<10\"}"));

		// The name contains "bad" and 5 bytes is under 10, so every criterion holds.
		assertTrue(matches(rule, file("bad.txt", new byte[5])));
		// The name still matches, but 20 bytes fails the size criterion.
		assertFalse(matches(rule, file("bad2.txt", new byte[20])));
		assertFalse(matches(rule, file("good.txt", new byte[5])));
	}

	@Test
	public void sizeOperatorsCompareAsWritten() throws Exception {
		// The sizes sit one byte either side of 100, so each operator's boundary shows.
		File[] files = { file("99", new byte[99]), file("100", new byte[100]), file("101", new byte[101]) };
		// Each letter is the result for 99, 100 and 101 bytes in turn. A bare number acts as "=".
		String[][] expected = { { "<=100", "TTF" }, { "<100", "TFF" }, { ">=100", "FTT" }, { ">100", "FFT" },
				{ "=100", "FTF" }, { "100", "FTF" } };
		for (String[] e : expected) {
			Criteria rule = CriteriaFactory.getFileCriteria(new JSONObject().put("size", e[0]));
			StringBuilder result = new StringBuilder();
			for (File f : files)
				result.append(matches(rule, f) ? 'T' : 'F');
			// The operator is the failure message, so a failing row names itself.
			assertEquals(e[0], e[1], result.toString());
		}
	}

	@Test
	public void zipAndJarFilesAreToldByContent() throws Exception {
		// This has no manifest: a zip but not a jar, whatever its name says.
		File zip = zip("archive.jar", "a.txt", "a");
		// Only the META-INF/MANIFEST.MF entry makes this a jar despite its .txt name.
		File jar = zip("library.txt", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		// This begins with "PK" but is no archive, so those two letters alone are not enough.
		File text = file("text.zip", "PK not really".getBytes());

		assertTrue(FileInspector.isZipFile(zip));
		assertFalse(FileInspector.isJarFile(zip));
		assertTrue(FileInspector.isZipFile(jar));
		assertTrue(FileInspector.isJarFile(jar));
		assertFalse(FileInspector.isZipFile(text));
		assertFalse(FileInspector.isJarFile(text));
	}

	@Test
	public void archivesAreSearchedInsideOnlyWhenAsked() throws Exception {
		String marker = "QUATELIN-ANTIVIRUS-TEST-THREAT";
		FileInspector inspector = new FileInspector();
		inspector.addCriteria(new ContainsBytesCriteria(-1, marker.getBytes()));
		InspectableFile apk = new InspectableFile(zip("app.apk", "classes.dex", "code " + marker));

		// A deep inspection skips archive contents until inspectZipFiles(true), while inspectJar
		// looks inside regardless.
		assertEquals(0, inspector.deepInspect(apk, true).size());
		assertEquals(1, inspector.inspectJar(apk, true).size());
		inspector.inspectZipFiles(true);
		assertEquals(1, inspector.deepInspect(apk, true).size());

		// a marker across two read blocks is found; a position fixes where it must start
		byte[] padded = Arrays.copyOf(new byte[8190], 8190 + marker.length());
		// The file is 8220 bytes, with the 30-byte marker filling offsets 8190 to 8219.
		System.arraycopy(marker.getBytes(), 0, padded, 8190, marker.length());
		// -1 accepts the marker at any offset.
		assertTrue(matches(new ContainsBytesCriteria(-1, marker.getBytes()), file("padded", padded)));
		assertTrue(matches(new ContainsBytesCriteria(8190, marker.getBytes()), file("padded", padded)));
		assertFalse(matches(new ContainsBytesCriteria(0, marker.getBytes()), file("padded", padded)));
	}

	@Test
	public void websiteRulesIgnoreTheScheme() throws Exception {
		WebsiteInspector inspector = new WebsiteInspector();
		inspector.addCriteria(CriteriaFactory.getWebsiteCriteria(new JSONObject(
				"{\"url\": {\"startsWith\": \"http://bad.example/\"}}")));
		inspector.addCriteria(CriteriaFactory.getWebsiteCriteria(new JSONObject(
				"{\"url\": {\"contains\": \"/phish\"}}")));

		// A rule written with http still matches an https address.
		assertEquals(1, inspector.shallowInspect(new InspectableWebsite("https://bad.example/login"), true).size());
		// "bad.example/" appears only in the path, not at the start, so the startsWith rule fails.
		assertEquals(0, inspector.shallowInspect(new InspectableWebsite("http://good.example/bad.example/"), true).size());
		assertEquals(1, inspector.shallowInspect(new InspectableWebsite("http://good.example/phish"), true).size());
	}
}
