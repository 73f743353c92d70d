/*
 * Holds one social path as a serializable bean: its name, id, image URL, item count, an external
 * link and flags for retrieved, writable and private. A new instance starts writable, not private
 * and not retrieved, with zero items and all references null.
 */
package com.quatelin.mobile.social;

import java.io.Serializable;
import java.net.URL;

public class SocialPath implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1264919861407777915L;

	private String pathName = null;
	/**
	 * URL is Serializable, so this field does not stop the object from being serialized.
	 */
	private URL pathImage = null;
	private String pathId = null;
	private boolean retrieved = false;
	private int itemCount = 0;
	private boolean writable = true;
	private boolean isPrivate = false;
	private String externalLink = null;

	public SocialPath(String pathName, String pathId, URL pathImage) {
		setPathName(pathName);
		setPathId(pathId);
		setPathImage(pathImage);
	}

	/**
	 * Leaves every field at its default, for callers that fill it through the setters.
	 */
	public SocialPath() {
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public String getPathId() {
		return pathId;
	}

	public void setPathId(String pathId) {
		this.pathId = pathId;
	}

	public URL getPathImage() {
		return pathImage;
	}

	public void setPathImage(URL pathImage) {
		this.pathImage = pathImage;
	}

	public void setRetrieved(boolean val) {
		retrieved = val;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int items) {
		itemCount = items;
	}

	public boolean hasRetrieved() {
		return retrieved;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean val) {
		writable = val;
	}

	public void setPrivate(boolean val) {
		isPrivate = val;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setExternalLink(String link) {
		externalLink = link;
	}

	public String getExternalLink() {
		return externalLink;
	}
}
