package com.quatelin.mobile.social.facebook;

import com.quatelin.mobile.social.SocialPath;

import java.net.URL;

/**
 * Album entry that also records the cover photo ID, so that a changed cover can be detected and
 * its cached image replaced.
 */
public class FacebookAlbum extends SocialPath {

    /**
     * Albums are stored in Settings as a serialized list. Changing this value breaks reading saved
     * lists.
     */
    private static final long serialVersionUID = 8733948556300678392L;

    // The cover photo ID, as to track updates
    private String coverPhotoId = null;

    /**
     * pathId is the Graph album ID and coverImage is the local cover file URL. A null coverPhotoId
     * means there is no cover to download.
     */
    public FacebookAlbum(String pathName, String pathId, URL coverImage, int numItems, String coverPhotoId, boolean privatePath) {

        super(pathName, pathId, coverImage);

        setItemCount(numItems);

        setCoverPhotoId(coverPhotoId);

        setPrivate(privatePath);
    }

    public void setCoverPhotoId(String id) {
        coverPhotoId = id;
    }

    public String getCoverPhotoId() {
        return coverPhotoId;
    }
}
