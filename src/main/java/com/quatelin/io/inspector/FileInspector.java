package com.quatelin.io.inspector;

import com.quatelin.inspector.Criteria;
import com.quatelin.inspector.Inspectable;
import com.quatelin.inspector.Inspector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Inspects files and, when asked, the entries of zip files.
 */
public class FileInspector extends Inspector {

	private static final String JAR_MANIFEST = "META-INF/MANIFEST.MF";

	private boolean inspectZipFiles = false;

	/**
	 * @param inspect whether {@link #deepInspect} also inspects the entries of zip files
	 */
	public void inspectZipFiles(boolean inspect) {
		inspectZipFiles = inspect;
	}

	@Override
	public Map<Inspectable, List<Criteria>> deepInspect(Inspectable inspectable, boolean stopOnFirst) throws Exception {
		return inspect((InspectableFile) inspectable, stopOnFirst, inspectZipFiles);
	}

	/**
	 * Inspects a jar (such as an APK) and its entries, whether or not zip files
	 * are inspected.
	 */
	public Map<Inspectable, List<Criteria>> inspectJar(InspectableFile jar, boolean stopOnFirst) throws Exception {
		return inspect(jar, stopOnFirst, true);
	}

	private Map<Inspectable, List<Criteria>> inspect(InspectableFile file, boolean stopOnFirst, boolean entries) throws Exception {
		Map<Inspectable, List<Criteria>> result = shallowInspect(file, stopOnFirst);
		if (entries && !(stopOnFirst && result.size() > 0) && file.getFile() != null && isZipFile(file.getFile())) {
			ZipFile zip = new ZipFile(file.getFile());
			try {
				Enumeration<? extends ZipEntry> e = zip.entries();
				while (e.hasMoreElements() && !(stopOnFirst && result.size() > 0)) {
					ZipEntry entry = e.nextElement();
					if (!entry.isDirectory())
						result.putAll(shallowInspect(new InspectableFile(zip, entry), stopOnFirst));
				}
			} finally {
				zip.close();
			}
		}
		return result;
	}

	/**
	 * @return true when the file's content starts as a zip file does
	 */
	public static boolean isZipFile(File file) {
		byte[] head = new byte[4];
		try {
			InputStream in = new FileInputStream(file);
			try {
				if (in.read(head) != 4)
					return false;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return false;
		}
		return head[0] == 'P' && head[1] == 'K' && ((head[2] == 3 && head[3] == 4) || (head[2] == 5 && head[3] == 6));
	}

	/**
	 * @return true when the file is a zip file holding a jar manifest
	 */
	public static boolean isJarFile(File file) {
		if (!isZipFile(file))
			return false;
		try {
			ZipFile zip = new ZipFile(file);
			try {
				return zip.getEntry(JAR_MANIFEST) != null;
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
