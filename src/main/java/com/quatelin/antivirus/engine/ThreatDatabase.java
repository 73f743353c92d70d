/*
 * Loads a JSON threat database from app storage, optionally decrypting it, and builds cached
 * inspectors from its "websites", "files" and "applications" criteria arrays. The installed
 * database can fall back to a bundled asset. Two static instances are kept: the installed database
 * and a pending update. checkForUpdates runs on a background thread: it fetches a descriptor,
 * compares its rawVersion with both instances, and downloads a newer database into a temp file
 * that is then renamed to the update file. installUpdate later renames that file over the
 * installed one and reloads. Each reload of the installed database clears the three cached
 * inspectors so they are rebuilt from the new data.
 */
package com.quatelin.antivirus.engine;

import android.content.Context;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;
import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.EncryptionScheme;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.inspector.WebsiteInspector;
import com.quatelin.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

class ThreatDatabase {

	// File where the current database is being stored in the Androids
	// filesystem
	private static final String DATABASE_FILE = "androidantivirus";

	// File the update to the current database is downloaded to before being
	// moved into place
	private static final String DATABASE_TEMP_FILE = "androidantivirus-DOWNLOADING";

	// File where the update to the current database would reside before
	// upgrading the current database
	private static final String DATABASE_UPDATE = "androidantivirus-UPDATE";

	/**
	 * Used as the download URL when the descriptor has no updateUrl field, so it has to hold a
	 * usable URL before an update check reaches that branch.
	 */
	public static String DEFAULT_DATABASE_UPDATE_FILE = null;

	// Field names inside of the database
	private static final String FIELD_VERSION = "version";
	/**
	 * rawVersion is the only value compared to decide whether a database is newer; version is just
	 * a label for analytics and listeners.
	 */
	private static final String FIELD_RAW_VERSION = "rawVersion";
	private static final String FIELD_RELEASE_DATE = "releaseDate";
	private static final String FIELD_UPDATE_URL = "updateUrl";

	// The keys used to lookup information in the database
	private static final String WEBSITE_CRITERIA = "websites";
	private static final String FILE_CRITERIA = "files";
	private static final String APPLICATION_CRITERIA = "applications";

	// Static references so only one instance of the database information is in
	// memory
	private static ThreatDatabase threatDatabase = null;
	/**
	 * Stays null unless an update file parsed successfully and its rawVersion is greater than the
	 * installed one.
	 */
	private static ThreatDatabase updateDatabase = null;

	// Static references to the inspectors so only one instance of the inspectors
	// is in memory
	private static AndroidApplicationInspector appInspector = null;
	/**
	 * Built lazily from the database of the instance that first asks for them, and reset by
	 * loadCurrent so a reload rebuilds them.
	 */
	private static FileInspector fileInspector = null;
	private static WebsiteInspector websiteInspector = null;

	// Flag used to prevent multiple threads from working on update checks
	// at the same time
	private static volatile boolean checkingForUpdates = false;

	// The JSON database file as a JSON object
	private JSONObject database = null;
	// A handle to the application context
	private Context context = null;
	// Information about the database itself
	private ThreatDatabaseDetails dbDetails = null;

	// This field determines if this database is the live/installed version or
	// the update version
	private boolean isLive = true;

	// The pre-initialized resource containing the database file
	private static final String DB_RESOURCE = "threat.db";

	// Used to access the encrypted database file
	private static String encryptionKey = null;
	private static EncryptionScheme encryptionScheme = EncryptionScheme.XTEA;

	/**
	 * Only affects databases loaded after the call, because content is decrypted once at load
	 * time; a null key makes later loads read the file as plain JSON.
	 */
	protected static void useEncryptionKey(EncryptionScheme scheme, String key) {
		encryptionScheme = scheme;
		encryptionKey = key;
	}

	/**
	 * isLive picks both the file and the fallback: the installed file may fall back to the bundled
	 * asset, but the update file has none, so a failure to open or parse it throws.
	 */
	private ThreatDatabase(Context context, boolean isLive) throws Exception {
		this.context = context;
		this.isLive = isLive;
		loadDatabase(isLive ? ThreatDatabase.DATABASE_FILE
				: ThreatDatabase.DATABASE_UPDATE, isLive);
	}

	/**
	 * Interface for the asynchronous update check
	 * 
	 */
	public interface UpdateListener {
		void onUpdateAvailable(ThreatDatabaseDetails details);

		void onNoUpdateAvailable();
	}

	/**
	 * 
	 * @param context
	 *            Application context
	 * @return current version of the threat database
	 * @throws Exception
	 */
	protected static ThreatDatabase getCurrent(Context context)
			throws Exception {
		// Loads only on the first call; later calls return the cached instance until a forced
		// reload in installUpdate.
		loadCurrent(context, false);
		return threatDatabase;
	}

	/**
	 * 
	 * @param context
	 *            Application context
	 * @return update version of the threat database
	 */
	protected static ThreatDatabase getUpdate(Context context) {
		// Can return null when there is no update file, it fails to parse, or it is not newer than
		// the installed database.
		loadUpdate(context, false);
		return updateDatabase;
	}

	protected static synchronized void installUpdate(Context context)
			throws Exception {
		File currentDb = new File(context.getFilesDir(),
				ThreatDatabase.DATABASE_FILE);
		File updateDb = new File(context.getFilesDir(),
				ThreatDatabase.DATABASE_UPDATE);

		// Does nothing when no update file exists. The analytics label is read before the rename
		// because getUpdate still needs the update file in place.
		if (updateDb.exists()) {
			// Send a metric to let analytics know the new database was
			// installed
			ThreatDatabase update = ThreatDatabase.getUpdate(context);
			if (update != null)
				AntivirusEngine
						.getInstance(context)
						.tracker
						.send(new HitBuilders.EventBuilder(Analytics.Category.Database,
								Analytics.Action.Updated).setLabel(update.getDetails().version)
								.build());

			// Remove the existing database and move update version to installed
			// version
			currentDb.delete();
			// The forced loadCurrent must come before loadUpdate, which compares against the
			// installed version. After the rename, the update file is gone, so loadUpdate fails to
			// open it and leaves updateDatabase null.
			updateDb.renameTo(currentDb);
			// Reload the new database
			loadCurrent(context, true);
			// Clean-up to prepare for next update
			loadUpdate(context, true);
		}
	}

	/**
	 * If a check is already running, this returns at once and the listener is never called.
	 * Otherwise the listener is called from the new thread, not the caller's.
	 */
	protected static synchronized void checkForUpdates(final Context context,
			final String databaseDescriptor, final UpdateListener listener) {
		if (!checkingForUpdates) {
			checkingForUpdates = true;
			new Thread() {

				public void run() {
					int rawVersion = 0;
					try {
						ByteArrayOutputStream databaseDescriptorData = new ByteArrayOutputStream();
						NetworkManager nm = new NetworkManager();
						nm.downloadToBuffer(new URL(databaseDescriptor),
								databaseDescriptorData, null);
						JSONObject descriptor = new JSONObject(
								databaseDescriptorData.toString());
						// Example: installed 104 and pending update 105. A descriptor with 104
						// hits the first branch, 105 hits the second, and only 106 downloads.
						rawVersion = descriptor.getInt(ThreatDatabase.FIELD_RAW_VERSION);

						if (rawVersion <= getCurrent(context).getDetails().rawVersion) {
							Debug.log("Version is the same or lower as the currently installed virus database");
							listener.onNoUpdateAvailable();
							checkingForUpdates = false;
						} else if (updateDatabase != null
								&& rawVersion <= updateDatabase.getDetails().rawVersion) {
							Debug.log("Version is the same or lower as the currently installed virus database update");
							listener.onNoUpdateAvailable();
							checkingForUpdates = false;
						} else {
							long releaseDate = descriptor
									.getLong(ThreatDatabase.FIELD_RELEASE_DATE);
							String path = descriptor.optString(
									ThreatDatabase.FIELD_UPDATE_URL,
									ThreatDatabase.DEFAULT_DATABASE_UPDATE_FILE);
							// Downloads into the temp file first. The previous update file is
							// deleted and replaced only after downloadFile returns without
							// throwing.
							nm.downloadFile(
									new URL(path),
									new File(
											context.getFilesDir(),
											ThreatDatabase.DATABASE_TEMP_FILE));

							(new File(context.getFilesDir(),
									ThreatDatabase.DATABASE_UPDATE)).delete();
							new File(context.getFilesDir(),
									ThreatDatabase.DATABASE_TEMP_FILE)
									.renameTo(new File(context.getFilesDir(),
											ThreatDatabase.DATABASE_UPDATE));
							// A forced reload parses the new file. If it is unreadable or not
							// newer, updateDatabase becomes null, yet the listener below is still
							// given details built from the descriptor.
							loadUpdate(context, true);

							// Send a metric to let analytics know that a new
							// database is available for installation
							if (ThreatDatabase.updateDatabase != null)
								AntivirusEngine
										.getInstance(context)
										.tracker
										.send(new HitBuilders.EventBuilder(
												Analytics.Category.Database, Analytics.Action.Available)
												.setLabel(
														ThreatDatabase.updateDatabase
																.getDetails().version)
												.build());

							listener.onUpdateAvailable(new ThreatDatabaseDetails(descriptor.getInt(
									ThreatDatabase.FIELD_RAW_VERSION),
									descriptor.getString(ThreatDatabase.FIELD_VERSION),
									new Date(releaseDate)));
						}
					} catch (Exception e) {
						// Any failure is reported to the listener as no update, including network
						// errors, bad JSON or missing descriptor fields.
						Debug.log("Problem checking for updates", e);
						listener.onNoUpdateAvailable();
					}
					// Runs on both the normal and the exception path, so the next call can start a
					// new check.
					checkingForUpdates = false;
				}
			}.start();
		}
	}

	protected ThreatDatabaseDetails getDetails() {
		return dbDetails;
	}

	/**
	 * For each entry, the comparator comes from the first key present in the order equals,
	 * startsWith, endsWith, contains. For example, {"startsWith":"com.","contains":"x"} becomes
	 * STARTSWITH. Entries with none of these keys are skipped, and an entry that throws is logged
	 * without stopping the loop.
	 */
	protected synchronized AndroidApplicationInspector getApplicationInspector()
			throws Exception {
		AndroidApplicationInspector inspector;
		if (appInspector != null)
			inspector = appInspector;
		else {
			appInspector = new AndroidApplicationInspector(context);
			JSONArray criteria = database
					.getJSONArray(ThreatDatabase.APPLICATION_CRITERIA);
			for (int i = 0; i < criteria.length(); i++) {
				try {
					JSONObject obj = criteria.getJSONObject(i);
					if (obj.has("equals"))
						appInspector
								.addCriteria(new AndroidApplicationInspector.Criteria(obj.optString("key",
										null), obj.opt("equals"),
										AndroidApplicationInspector.Criteria.Comparator.EQUALS));
					else if (obj.has("startsWith"))
						appInspector
								.addCriteria(new AndroidApplicationInspector.Criteria(obj.optString("key",
										null), obj.opt("startsWith"),
										AndroidApplicationInspector.Criteria.Comparator.STARTSWITH));
					else if (obj.has("endsWith"))
						appInspector
								.addCriteria(new AndroidApplicationInspector.Criteria(obj.optString("key",
										null), obj.opt("endsWith"),
										AndroidApplicationInspector.Criteria.Comparator.ENDSWITH));
					else if (obj.has("contains"))
						appInspector
								.addCriteria(new AndroidApplicationInspector.Criteria(obj.optString("key",
										null), obj.opt("contains"),
										AndroidApplicationInspector.Criteria.Comparator.CONTAINS));
				} catch (Exception e) {
					Debug.log("Problem adding criteria" + e);
				}
			}
			inspector = appInspector;
		}
		return inspector;
	}

	protected synchronized FileInspector getFileInspector() throws Exception {
		FileInspector inspector;
		if (fileInspector != null)
			inspector = fileInspector;
		else {
			fileInspector = new FileInspector();
			JSONArray criteria = database
					.getJSONArray(ThreatDatabase.FILE_CRITERIA);
			for (int i = 0; i < criteria.length(); i++) {
				try {
					JSONObject obj = criteria.getJSONObject(i);
					// getFileCriteria returns null for entries it cannot turn into a criterion;
					// those entries are skipped.
					if (CriteriaFactory.getFileCriteria(obj) != null)
						fileInspector.addCriteria(CriteriaFactory
								.getFileCriteria(obj));
				} catch (Exception e) {
					Debug.log("Problem loading criteria", e);
				}
			}
			inspector = fileInspector;
		}
		return inspector;
	}

	/**
	 * Same lazy build as the file inspector, using the "websites" array and getWebsiteCriteria.
	 */
	protected synchronized WebsiteInspector getWebsiteInspector()
			throws Exception {
		WebsiteInspector inspector;
		if (websiteInspector != null)
			inspector = websiteInspector;
		else {
			websiteInspector = new WebsiteInspector();
			JSONArray criteria = database
					.getJSONArray(ThreatDatabase.WEBSITE_CRITERIA);
			for (int i = 0; i < criteria.length(); i++) {
				try {
					JSONObject obj = criteria.getJSONObject(i);
					if (CriteriaFactory.getWebsiteCriteria(obj) != null)
						websiteInspector.addCriteria(CriteriaFactory
								.getWebsiteCriteria(obj));
				} catch (Exception e) {
					Debug.log("Problem loading criteria", e);
				}
			}
			inspector = websiteInspector;
		}
		return inspector;
	}

	private static synchronized void loadCurrent(Context context, boolean force)
			throws Exception {
		// With force set, this replaces an already loaded instance.
		if (ThreatDatabase.threatDatabase == null || force) {
			ThreatDatabase.threatDatabase = new ThreatDatabase(context, true);
			ThreatDatabase.fileInspector = null;
			ThreatDatabase.appInspector = null;
			ThreatDatabase.websiteInspector = null;
		}
	}

	protected static void loadUpdate(Context context, boolean force) {
		if (ThreatDatabase.updateDatabase == null || force) {
			try {
				ThreatDatabase.updateDatabase = new ThreatDatabase(context,
						false);
				// Also loads the installed database if needed. An update whose rawVersion is not
				// greater is discarded; for example, installed 104 and update file 104 leaves
				// updateDatabase null.
				if (updateDatabase.getDetails().rawVersion <= getCurrent(
						context).getDetails().rawVersion)
					updateDatabase = null;
			} catch (Exception e) {
				ThreatDatabase.updateDatabase = null;
			}
		}
	}

	/**
	 * When backup is true, a missing, unreadable or unparseable file falls back to the bundled
	 * asset. Fields missing from the JSON default to rawVersion 100, version "-" and a release
	 * date at epoch time 0.
	 */
	private void loadDatabase(String fileName, boolean backup) throws Exception {
		this.database = new JSONObject();
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			try {
				// A null fileName jumps straight to the catch, which is how the recursive call
				// below selects the bundled asset.
				if (fileName == null)
					throw new Exception();
				Debug.log("Attempting to load updated database from storage");
				in = context.openFileInput(fileName);
			} catch (Exception e) {
				// The update file has no fallback, so this exception reaches loadUpdate, which
				// sets updateDatabase to null.
				if (!backup)
					throw new Exception();
				// Failed to retrieve updated database file from storage or it
				// doesn't exist
				Debug.log("Using internal database");
				try {
					if (in != null)
						in.close();
				} catch (Exception x) {
				}
				in = context.getAssets().open(DB_RESOURCE);
			}

			try {
				if (encryptionKey != null) {
					Cryptography crypto = new Cryptography(
							ThreatDatabase.encryptionScheme);
					crypto.decrypt(in, out, encryptionKey);
				} else
					Utils.streamCopy(in, out);
				this.database = new JSONObject(new JSONTokener(out.toString()));
				dbDetails = new ThreatDatabaseDetails(
						this.database.optInt(FIELD_RAW_VERSION, 100),
						this.database.optString(FIELD_VERSION, "-"), new Date(
								this.database.optLong(FIELD_RELEASE_DATE, 0)));
			} catch (Exception internal) {
				// Recurses at most once: the nested call has a null fileName, so its own failure
				// is rethrown instead of retrying.
				if (fileName != null && backup)
					loadDatabase(null, true);
				else
					throw internal;
			}
		} finally {
			if (in != null)
				in.close();
		}
	}
}
