package com.quatelin.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatelin.TestFiles;
import com.quatelin.net.Firewall;
import com.quatelin.types.Types;
import com.quatelin.vendor.Vendor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class SimpleDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();


	@Test
	public void readsWritesAndCreatesPaths() throws Exception {
		SimpleDocument doc = new SimpleDocument(new ByteArrayInputStream(
				"<app><Name>old</Name><item>1</item><item>2</item></app>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("old", doc.getFirst("App.Name"));
		assertNull(doc.getFirst("app.missing"));

		doc.setFirst("app.name", "new");
		assertEquals("new", doc.getFirst("app.name"));
		doc.setFirst("app.missing.deep", "made");
		assertEquals("made", doc.getFirst("app.missing.deep"));
		doc.setFirst("other", "top");
		assertEquals("top", doc.getFirst("other"));
		assertEquals("new", doc.getFirst("App.NAME"));

		Vector<SimpleDocument> items = doc.getNodes("item");
		assertEquals(2, items.size());
		assertEquals("2", items.get(1).toString());

		doc.load("<app><name>::who:: here</name></app>");
		assertEquals("::who:: here", doc.getFirst("app.name"));
		GenericFilter filter = new GenericFilter();
		filter.registerSet("who", "me");
		doc.attachFilter(filter);
		assertEquals("me here", doc.getFirst("app.name"));
		doc.clearFilters();
		assertEquals("::who:: here", doc.getFirst("app.name"));
	}

	@Test
	public void firewallAndVendorLookups() throws Exception {
		File list = TestFiles.write(tmp, "firewalls.xml", "<firewalls><default_link>http://d</default_link>"
				+ "<firewall><name>Acme Shield::Acme</name><status>0</status><link>http://a/::ISO::</link>"
				+ "<resource>acme.png</resource></firewall>"
				+ "<firewall><name>Other Wall</name><status>2</status></firewall></firewalls>");
		Firewall acme = Firewall.isWhitelisted(list.getPath(), "ACME shield pro");
		assertEquals(Firewall.WHITELISTED, acme.getStatus());
		assertEquals("acme.png", acme.getResource());
		assertEquals("http://a/::ISO::", acme.getLink());
		assertEquals(Firewall.NOT_WHITELISTED_ISSUES, Firewall.isWhitelisted("other wall").getStatus());
		Firewall none = Firewall.isWhitelisted("nothing like it");
		assertEquals(Firewall.NOT_FOUND, none.getStatus());
		assertEquals("http://d", none.getLink());

		// another list is loaded, and EXACT matches a name identical to an entry
		File other = TestFiles.write(tmp, "other.xml", "<firewalls><firewall><name>Beta Guard</name><status>0</status></firewall></firewalls>");
		Firewall.VERIFICATION_TYPE = Types.SearchType.EXACT;
		try {
			assertEquals(Firewall.WHITELISTED, Firewall.isWhitelisted(other.getPath(), "Beta Guard").getStatus());
		} finally {
			Firewall.VERIFICATION_TYPE = Types.SearchType.CONTAINS;
		}

		Vendor vendor = new Vendor();
		vendor.initialize(TestFiles.write(tmp, "vendor.cfg", "<vendor><name>Quiet Co</name><email><support>help@x</support>"
				+ "</email><app><name>Guard</name></app><homepage>h</homepage><licensepage>l</licensepage>"
				+ "</vendor>").getPath());
		assertEquals("Guard by Quiet Co, help@x", vendor.filter("::APPNAME:: by ::VENDORNAME::, ::SUPPORTEMAIL::"));
		Vendor bare = new Vendor(); // a config without the pages
		bare.initialize(TestFiles.write(tmp, "bare.cfg", "<vendor><name>Quiet Co</name></vendor>").getPath());
		assertEquals("Quiet Co: ", bare.filter("::VENDORNAME::: ::LICENSEPAGE::"));
	}
}
