package com.quatelin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatelin.security.AccessToken;
import com.quatelin.security.AccessTokenMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DbTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the first column of the first row and fails if there is no row.
	 */
	private static String firstValue(Connection c, String sql) throws Exception {
		ResultSet rs = c.createStatement().executeQuery(sql);
		assertTrue(rs.next());
		return rs.getString(1);
	}

	/**
	 * Any exception counts as a refusal; a normal return fails the test.
	 */
	private static void assertDenied(ThrowingCall call) {
		try {
			call.run();
			fail("access granted");
		} catch (Exception e) {
			// refused
		}
	}

	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void h2EncryptedFileDatabaseKeepsRowsAndOpensOnlyWithItsFilePassword() throws Exception {
		String path = tmp.newFolder().getAbsolutePath() + "/store";
		// The file password is separate from the user password in DbUser.
		H2.EncryptionMode aes = new H2.EncryptionMode(H2.EncryptionMode.AES, "filepwd");
		DbUser user = new DbUser("sa", "userpwd"); // one user serves both connections
		try (Connection c = H2.getConnection(user, H2.ConnectionType.FILE, path, aes, H2.LockType.FILE)) {
			c.createStatement().execute("CREATE TABLE t(v VARCHAR(20))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?)");
			ps.setString(1, "kept");
			ps.executeUpdate();
		}
		// OPENIFEXISTS opens only an existing database, which is why the "-absent" path below is
		// refused instead of created.
		try (Connection c = H2.getConnection(user, H2.ConnectionType.FILE, path, aes, null, H2.Setting.OPENIFEXISTS)) {
			assertEquals("kept", firstValue(c, "SELECT v FROM t"));
		}
		// The same user with a different file password cannot open the store.
		assertDenied(() -> H2.getConnection(new DbUser("sa", "userpwd"), H2.ConnectionType.FILE, path, new H2.EncryptionMode(H2.EncryptionMode.AES, "other"), null).close());
		assertDenied(() -> H2.getConnection(new DbUser("sa", "userpwd"), H2.ConnectionType.FILE, path + "-absent", null, null, H2.Setting.OPENIFEXISTS).close());
	}

	@Test
	public void sqlServerConnectsToMariaDbOnLoopbackThroughTheDefaultDriver() throws Exception {
		// the server, database and user come from .ci/run
		try (Connection c = SqlServer.getConnection("jdbc:mysql://127.0.0.1:3306/talvirel_test?useSSL=false", new DbUser("talvirel_test", "talvirel_test"))) {
			assertEquals("talvirel_test", firstValue(c, "SELECT DATABASE()"));
			// This checks that the server sees the intended account, not only that a connection
			// opened.
			assertEquals("talvirel_test@127.0.0.1", firstValue(c, "SELECT CURRENT_USER()"));
		}
		assertDenied(() -> SqlServer.getConnection("jdbc:mysql://127.0.0.1:3306/talvirel_test?useSSL=false", new DbUser("talvirel_test", "wrong")).close());
	}

	@Test
	public void accessTokenGrantsTheCredentialsOnlyToTheCallersItNames() throws Exception {
		// the library's own files may read them, this test may not
		DbUser user = new DbUser("sa", "pwd");
		// CONTAINING_FILE admits only callers in the library's own files, so this test is turned
		// away.
		user.setAccessToken(new AccessToken(new AccessTokenMember(AccessTokenMember.CONTAINING_FILE, null, null, null)));
		assertDenied(user::getPassword);
		assertDenied(() -> user.setPassword("changed"));
		// H2's own connection code may still read the credentials. H2 reports the unquoted user
		// name in upper case.
		try (Connection c = H2.getConnection("jdbc:h2:mem:token", user)) {
			assertEquals("SA", firstValue(c, "SELECT CURRENT_USER()"));
		}

		// class and method must both match; an empty line list admits no line
		user.setAccessToken(new AccessToken(new AccessTokenMember[] {
				new AccessTokenMember(null, DbTest.class.getName(), "elsewhere", null),
				new AccessTokenMember(null, DbTest.class.getName(), null, new int[0]) }));
		// Neither member admits this method: the first names another method, the second an empty
		// line list.
		assertDenied(user::getUserName);
		// Class and method name together admit this caller.
		user.setAccessToken(new AccessToken(new AccessTokenMember(null, DbTest.class.getName(), "accessTokenGrantsTheCredentialsOnlyToTheCallersItNames", null)));
		assertEquals("sa", user.getUserName());

		try {
			// A token member's fields are fixed once built; a later set throws SecurityException.
			new AccessTokenMember(null, null, null, null).setClassName(DbTest.class.getName());
			fail("token member changed after construction");
		} catch (SecurityException e) {
			// set once
		}
	}
}
