/*
 * Exposes a SimpleDocument through the read-only AbstractImmutableConfig interface: each scalar
 * getter reads the first value at a dot-separated key path and converts it, and the element
 * getters wrap sub-documents in new instances.
 */
package com.quatelin.xml;

import com.quatelin.config.AbstractImmutableConfig;

import java.net.URL;
import java.util.Vector;

public class ImmutableSimpleDocumentConfig implements AbstractImmutableConfig {

	SimpleDocument doc = new SimpleDocument();

	public ImmutableSimpleDocumentConfig() {

	}

	public ImmutableSimpleDocumentConfig(SimpleDocument document) {

		this.doc = document;
	}

	@Override
	public void load(URL url) throws Exception {

		doc.load(url);
	}

	@Override
	public Object get(String key) {
		return doc.getFirst(key);
	}

	@Override
	public boolean getBoolean(String key) throws Exception {

		String val = doc.getFirst(key);

		// Only "true" ignores case; "1" and "yes" must match exactly. A missing key leaves val
		// null, which throws NullPointerException here.
		return val.equalsIgnoreCase("true") || val.equals("1") || val.equals("yes");
	}

	@Override
	public int getInt(String key) throws Exception {

		return Integer.parseInt(doc.getFirst(key));
	}

	@Override
	public double getDouble(String key) throws Exception {

		return Double.parseDouble(doc.getFirst(key));
	}

	@Override
	public long getLong(String key) throws Exception {

		return Long.parseLong(doc.getFirst(key));
	}

	@Override
	public String getString(String key) {

		return doc.getFirst(key);
	}

	@Override
	public AbstractImmutableConfig getElement(String key) {
		// The child holds the first matching value as text, without this document's filters.
		return new ImmutableSimpleDocumentConfig(doc.getNode(key));
	}

	@Override
	public AbstractImmutableConfig[] getElements(String key) {

		// getNodes walks the document's per-key cursor until it returns null.
		Vector<SimpleDocument> nodes = doc.getNodes(key);

		ImmutableSimpleDocumentConfig[] elements;

		if (nodes == null)
			elements = null;
		else {

			elements = new ImmutableSimpleDocumentConfig[nodes.size()];

			for (int i = 0; i < nodes.size(); i++)
				elements[i] = new ImmutableSimpleDocumentConfig(nodes.get(i));
		}

		return elements;
	}
}
