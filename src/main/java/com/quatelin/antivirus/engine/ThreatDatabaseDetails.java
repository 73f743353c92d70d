package com.quatelin.antivirus.engine;

import java.io.Serializable;
import java.util.Date;

public class ThreatDatabaseDetails implements Serializable {
	/**
	 * Incrementing sequential integer that aids in the detection of new
	 * versions of the database
	 */
	public int rawVersion = 0;

	/**
	 * Human readable version of the database
	 */
	public String version = "-";

	/**
	 * The release date of the database
	 */
	public Date releaseDate = null;

	/**
	 * Update checks compare only rawVersion, never version or releaseDate.
	 */
	public ThreatDatabaseDetails(int rawVersion, String version,
			Date releaseDate) {
		this.rawVersion = rawVersion;
		this.version = version;
		this.releaseDate = releaseDate;
	}
}
