/*
 * Treats a string as lightweight XML and looks up element text by dotted paths such as a.b, by
 * substring search rather than parsing. Lookups match tags case-insensitively against a
 * lower-cased copy but cut values from the original text, then pass them through the attached
 * ResultFilters in order. getFirst caches filtered results until the content or filters change;
 * getNext and getAfter keep cursors so repeated calls walk successive matches; setFirst rewrites
 * or inserts a value in place.
 */
package com.quatelin.xml;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

public class SimpleDocument {

	public static volatile String ENCODING = "UTF-8";
	public static final String NL = System.getProperty("line.separator");

	public static String TOKEN = ".";
	/**
	 * TOKEN_REG is computed once from TOKEN when the class loads, so reassigning TOKEN later
	 * leaves keys split on the old separator.
	 */
	public static String TOKEN_REG = "\\" + TOKEN;

	private String rawXml = null;
	/**
	 * Kept as the lower-cased twin of rawXml; offsets found in it are used to cut rawXml, so both
	 * must be updated together.
	 */
	private String rawXmlL = null;

	private HashMap<String, Subset> lastIdx = new HashMap<String, Subset>();
	private Subset lastNode = null;

	private Vector<ResultFilter> filterList = new Vector<ResultFilter>();

	private UpdateableObject updateableObject = null;

	private HashMap<String, String> cache = new HashMap<String, String>();

	public SimpleDocument() {
		rawXml = "";
		rawXmlL = "";
	}

	public SimpleDocument(InputStream in) throws Exception {
		load(in);
	}

	public SimpleDocument(String doc) {
		load(doc);
	}

	public SimpleDocument(URL url) throws Exception {
		load(url);
	}

	public void setUpdateableOjbect(UpdateableObject update) {
		this.updateableObject = update;
	}

	public UpdateableObject getUpdateableObject() {
		return updateableObject;
	}

	public void set(URL url) throws Exception {
		load(url);
	}

	public void set(String data) throws Exception {
		load(data);
	}

	public void set(InputStream data) throws Exception {
		load(data);
	}

	public void load(URL url) throws Exception {

		InputStream in = null;

		try {

			URLConnection con = url.openConnection();
			con.setDoInput(true);

			in = con.getInputStream();

			load(in);

		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public void load(String data) {
		// Null is ignored, and the previous content is kept.
		if (data != null) {
			this.rawXml = data;
			this.rawXmlL = data.toLowerCase();
			cache.clear();
		}

	}

	public void load(InputStream data) throws Exception {

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Utils.streamCopy(data, out, updateableObject);

			load(out.toString(ENCODING));
		} finally {
			if (data != null)
				data.close();
		}
	}

	public String getFirst(String key) {

		// Keyed by the lower-cased key; load, setFirst and changing the filters clear the cache.
		key = key.toLowerCase();
		if (cache.containsKey(key))
			return cache.get(key);

		try {

			Subset found = new Subset();

			String[] tokens = key.split(TOKEN_REG);

			for (int i = 0; i < tokens.length; i++)
				found = get(found, tokens[i]);

			cache.put(key, this.processFilters(found.value()));

			return this.processFilters(found.value());
		} catch (Exception e) {

			// Misses are cached as null too, so a missing key costs one search until the cache is
			// cleared.
			cache.put(key, null);

			return null;
		}
	}

	public void setFirst(String key, String value) throws Exception {

		String s = key.toLowerCase();

		// Ends as the deepest existing element on the path, under which missing elements are
		// inserted.
		Subset pfound = null;
		Subset found = new Subset();

		int i;
		String[] tokens = s.split(TOKEN_REG);

		for (i = 0; i < tokens.length; i++) {
			try {
				found = get(found, tokens[i]);
			} catch (Exception e) {
				// get throws for a missing tag; the path from this token on is created below.
				found = new Subset();
				break;
			}

			pfound = found;
		}

		// Example: key a.b with value v on <a></a>: a matches and b does not, so i is 1 and
		// <b>v</b> is inserted on its own line, indented one tab, just before </a>. With every
		// token found, the old content is replaced instead.
		if (found.start != Subset.NOTFOUND && found.end != Subset.NOTFOUND)
			rawXml = rawXml.substring(0, found.start) + value + rawXml.substring(found.end);
		else {

			String insertS = "";
			String insertE = "";
			String tabs = "";

			for (int t = 0; t < i; t++)
				tabs = tabs + "\t";

			for (; i < tokens.length; i++) {

				insertS = insertS + NL + tabs + "<" + tokens[i] + ">";
				insertE = "</" + tokens[i] + ">" + NL + insertE;

				if (i != (tokens.length - 1))
					insertE = tabs + insertE;

				tabs = tabs + "\t";
			}

			// When even the first token is missing, the new elements go at the end of the
			// document.
			if (pfound == null)
				rawXml = rawXml + insertS + value + insertE;
			else
				rawXml = rawXml.substring(0, pfound.end) + insertS + value + insertE
						+ rawXml.substring(pfound.end);
		}

		rawXmlL = rawXml.toLowerCase();
		cache.clear();

	}

	public SimpleDocument getNode(String key) {

		// A missing key yields a document with no content, whose lookups return null.
		return new SimpleDocument(getFirst(key));
	}

	public void resetCursor() {
		lastIdx.clear();
		lastNode = null;
	}

	public String getNext(String key) {

		try {

			key = key.toLowerCase();

			Subset found = new Subset();

			if (lastIdx.keySet().contains(key)) {
				found = lastIdx.get(key);

				// Resumes after the previous match; after a null return the stored end is
				// NOTFOUND, so the next search starts at index 0, as indexOf treats a negative
				// start as 0, and the walk begins again.
				found.start = found.end;
				found.end = Subset.NOTFOUND;
			}

			String[] tokens = key.split(TOKEN_REG);

			for (int i = 0; i < tokens.length; i++) {
				found = get(found, tokens[i]);

				if (found.start == Subset.NOTFOUND)
					break;

				if (i == 0)
					lastIdx.put(key, found);
			}

			lastNode = found;

			return this.processFilters(found.value());
		} catch (Exception e) {
			return null;
		}
	}

	public String getAfter(String key) {

		try {

			key = key.toLowerCase();

			Subset found = new Subset();

			if (lastNode != null) {
				// Unlike getNext, continues from the last match of any key, not only of this key.
				found = lastNode;

				found.start = found.end;
				found.end = Subset.NOTFOUND;
			}

			String[] tokens = key.split(TOKEN_REG);

			for (int i = 0; i < tokens.length; i++) {
				found = get(found, tokens[i]);

				if (found.start == Subset.NOTFOUND)
					break;

				if (i == 0)
					lastIdx.put(key, found);
			}

			lastNode = found;

			return this.processFilters(found.value());
		} catch (Exception e) {
			return null;
		}
	}

	public String getCurrentNode() {

		return processFilters(rawXml);
	}

	public Vector<SimpleDocument> getNodes(String nodeName) {

		String doc;
		Vector<SimpleDocument> nodes = new Vector<SimpleDocument>();
		SimpleDocument node;

		while ((doc = getNext(nodeName)) != null) {
			node = new SimpleDocument();
			node.load(doc);
			node.attachFilters(getAttachedFilters());
			nodes.add(node);
		}

		return nodes;
	}

	public void attachFilter(ResultFilter filter) {
		filterList.add(filter);
		cache.clear();
	}

	public void attachFilters(Vector<ResultFilter> filters) {

		filterList.addAll(filters);
		cache.clear();
	}

	public Vector<ResultFilter> getAttachedFilters() {
		return filterList;
	}

	public void clearFilters() {
		filterList.removeAllElements();
		cache.clear();
	}

	public String getRawString() {
		return rawXml;
	}

	@Override
	public String toString() {

		return getCurrentNode();
	}

	private String processFilters(String result) {

		for (ResultFilter filter : filterList)
			result = filter.filter(result);

		return result;
	}

	private Subset get(Subset pair, String key) throws Exception {

		Subset found = new Subset();

		// Finds <key> at or after pair.start and its closing tag, requiring the match to start
		// before pair.end; e.g. in <a><b>x</b></a>, a gives 3..11, then b gives 6..7, value x.
		// Tags carrying attributes never match.
		found.start = rawXmlL.indexOf("<" + key + ">", pair.start);

		if (found.start != Subset.NOTFOUND) {

			found.start += ("<" + key + ">").length();

			if (pair.end == Subset.NOTFOUND || found.start < pair.end)
				found.end = rawXmlL.indexOf("</" + key + ">", found.start);
		}

		if (!found.hasValue())
			throw new Exception();

		return found;
	}

	private class Subset {

		public static final int NOTFOUND = -1;

		public int start = NOTFOUND;
		public int end = NOTFOUND;

		public boolean hasValue() {
			return start != NOTFOUND && end != NOTFOUND;
		}

		/**
		 * Reads the enclosing document's current rawXml, so offsets go stale once the text is
		 * rewritten.
		 */
		public String value() {
			return rawXml.substring(start, end);
		}
	}
}
