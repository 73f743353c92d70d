/*
 * Callbacks through which a SocialAdapter hands over friend lists, path lists and path images.
 */
package com.quatelin.mobile.social;

import java.util.List;

public interface SocialAdapterDataListener {
	public void onFriendListAvailable(List<SocialContact> friendList);

	public void onPathListAvailable(List<SocialPath> pathList);

	public void onPathImageAvailable(SocialPath path);
}
