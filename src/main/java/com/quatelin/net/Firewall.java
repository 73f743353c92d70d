/*
 * Looks up a firewall name in an XML list and returns a Firewall holding the status, link and
 * resource of the matching entry. The list document, its path, the alias delimiter and the match
 * mode are static and shared by every lookup; the document is parsed on first use and reused until
 * isWhitelisted(list, name) passes a different path. An entry's name node may hold several
 * aliases; with no match the result has status NOT_FOUND and the document's default link and
 * resource.
 */
package com.quatelin.net;

import com.quatelin.types.Types;
import com.quatelin.xml.SimpleDocument;

import java.io.FileInputStream;
import java.io.InputStream;

public class Firewall {

	private static final String DEFAULT_LINK = "default_link";
	private static final String DEFAULT_RESOURCE = "default_resource";
	private static final String FW_DELIM = "name_delimeter";
	private static final String FW_LINK = "link";
	private static final String FW_NAME_NODE = "name";
	private static final String FW_NODE = "firewall";
	private static final String FW_RES = "resource";
	private static final String FW_STATUS = "status";

	// Status values
	public static final int NOT_FOUND = 4;
	public static final int NOT_WHITELISTED_ISSUES = 2;
	public static final int NOT_WHITELISTED_OK = 1;
	public static final int UNKNOWN = 3;
	public static final int WHITELISTED = 0;

	// Verification type
	public static Types.SearchType VERIFICATION_TYPE = Types.SearchType.CONTAINS;

	/**
	 * Used as a regular expression by split, and replaced by any non-empty delimiter the loaded
	 * document declares; that replacement persists for later lookups.
	 */
	private static String FW_NAME_DELIM = "::";
	private static String WL_FILE = "/data/firewalls.xml";
	private static SimpleDocument wldoc = null;

	private static FirewallXMLFilter filter = new FirewallXMLFilter();

	/**
	 * Changes the list path for every later call. A list other than the loaded one is loaded.
	 */
	public static Firewall isWhitelisted(String list, String name) throws Exception {
		if (!list.equals(WL_FILE)) {
			wldoc = null;
		}
		WL_FILE = list;
		return isWhitelisted(name);
	}

	public static Firewall isWhitelisted(String name) throws Exception {

		// Initialize WhiteList Document
		if (wldoc == null) {
			// The path is tried as a classpath resource first and as a file path second.
			InputStream in = Firewall.class.getResourceAsStream(WL_FILE);
			if (in == null) {
				in = new FileInputStream(WL_FILE);
			}
			wldoc = new SimpleDocument(in);
			in.close();
		}

		// Check name delimeter
		String delim = wldoc.getFirst(FW_DELIM);
		if (delim != null && !delim.equals("")) {
			FW_NAME_DELIM = delim;
		}

		Firewall fwall = new Firewall();
		fwall.setName(name);
		// The name is matched trimmed. EXACT keeps its case; the other modes ignore case.
		String lowerName = name.toLowerCase().trim();
		boolean found = false;

		wldoc.resetCursor();
		// The break below only leaves the alias loop, so scanning continues and a later matching
		// entry overwrites the fields: the last match wins.
		for (SimpleDocument fnode : wldoc.getNodes(FW_NODE)) {
			String fwName = fnode.getFirst(FW_NAME_NODE);
			if (fwName != null) {
				String[] names = fwName.split(FW_NAME_DELIM);
				for (String alias : names) {
					alias = alias.trim();
					boolean matched = false;
					switch (VERIFICATION_TYPE) {
					case EXACT:
						matched = name.trim().equals(alias);
						break;
					case EXACT_NOCASE:
						matched = lowerName.equalsIgnoreCase(alias);
						break;
					// Either string containing the other is a match, e.g. name "edge guard" with
					// alias "guard"; an alias that trims to empty matches any name.
					case CONTAINS:
					default:
						// Compare in lowercase
						alias = alias.toLowerCase();
						// check both
						if (lowerName.indexOf(alias) != -1 || alias.indexOf(lowerName) != -1) {
							matched = true;
						}
					}
					if (matched) {
						try {
							// A missing or non-numeric status gives UNKNOWN.
							fwall.setStatus(Integer.parseInt(fnode.getFirst(FW_STATUS)));
						} catch (Exception e) {
							fwall.setStatus(UNKNOWN);
						}
						fwall.setLink(fnode.getFirst(FW_LINK));
						fwall.setResource(fnode.getFirst(FW_RES));
						found = true;
						break;
					}
				}
			}
		}

		// Fall back to the defaults when no entry matched
		if (!found) {
			fwall.setStatus(NOT_FOUND);
			fwall.setLink(wldoc.getFirst(DEFAULT_LINK));
			fwall.setResource(wldoc.getFirst(DEFAULT_RESOURCE));
		}
		return fwall;
	}

	private int status = NOT_FOUND;
	private String link = "";
	private String name = "";
	private String resource = "";

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		String result;
		try {
			// A filter failure returns the stored link unchanged.
			result = filter.filter(link);
		} catch (Exception e) {
			result = link;
		}
		return result;
	}

	public String getResource() {
		return resource;
	}

	public String toString() {
		return getName();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setResource(String res) {
		resource = res;
	}

}
