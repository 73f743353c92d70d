/*
 * Declares what a social-network adapter offers: setup, login and token renewal, account and
 * contact lookup, posting data with a privacy level into paths, path creation and deletion, and
 * pausing uploads. Outcomes of requests come back through SocialAdapterListener callbacks, and
 * friend and path lists through the SocialAdapterDataListener set with setDataListener.
 * SocialAdapterFactory builds instances and calls initialize straight after construction.
 */
package com.quatelin.mobile.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.List;

public interface SocialAdapter {
	public enum DataType {
		Picture, Video, Other
	};

	public enum Privacy {
		Private, Friends, Public, Unspecified
	};

	public static final int POST_DATA_RESPONSE = 100;
	public static final int CREATE_PATH_RESPONSE = 101;
	public static final int DELETE_PATH_RESPONSE = 102;

	/**
	 * The activity can be null, since SocialAdapterFactory's three-argument getAdapter passes
	 * null.
	 */
	public void initialize(Activity act, String id, File workingPath);

	public String getId();

	public void startAsyncDataService(Bundle extras);

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void enableDebug(boolean enable);

	public void setDataListener(SocialAdapterDataListener listener);

	public boolean isSocialAppInstalled();

	public void extendAccessToken(SocialAdapterListener listener);

	public void extendAccessTokenIfNeeded(SocialAdapterListener listener);

	public void preLogin(String... props) throws Exception;

	public void setFallbackActivity(Activity act);

	public void login(String[] permissions, SocialAdapterListener listener) throws Exception;

	public boolean isLoggedIn();

	public void logout() throws Exception;

	public void getAccountInfo(SocialAdapterListener listener);

	public long postData(DataType type, Privacy privacy, String pathId, Object data, String message,
			SocialAdapterListener listener);

	public void cancelPost(long postId);

	public void post(String message, SocialAdapterListener listener);

	public Object likePage(String pageId) throws Exception;

	public void openPage(String pageId) throws Exception;

	public List<SocialContact> getContactList();

	public List<SocialPath> getPathList();

	public void createPath(String pathName, Privacy privacy, SocialAdapterListener listener);

	public void deletePath(SocialPath path, SocialAdapterListener listener);

	public String[] getPreLoginData();

	public boolean uploadsPaused();

	public void pauseUploads();

	public void resumeUploads();
}
