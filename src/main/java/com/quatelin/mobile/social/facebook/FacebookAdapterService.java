/*
 * Runs as a started Android service that loads saved settings, applies and saves any values passed
 * in the start intent, and then, if the adapter reports a logged-in session, fetches the user's
 * album list and friend list on two background threads while holding a Wi-Fi lock. Both fetches go
 * through buildPaginatedData, which follows paging links and merges every page into one JSON
 * object before handing it to the job's listener. The album job compares the new list with the
 * list saved by the previous run so it can reuse or delete cached cover images, saves the list to
 * Settings, passes it to the static data listener and then downloads missing cover photos one at a
 * time. The friend job parses, saves and passes on its list the same way. The flags
 * processingAlbums and processingFriends track the two jobs; each job clears its flag through its
 * own prepare*Finish, and prepareFinish releases the lock and stops the service only when both
 * flags are clear.
 */
package com.quatelin.mobile.social.facebook;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;
import com.quatelin.gui.Dimension;
import com.quatelin.io.FileUtil;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.graphics.GraphicsUtils;
import com.quatelin.mobile.net.MobileNetworkManager;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;
import com.quatelin.mobile.utils.DimensionUtils;
import com.quatelin.net.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * onBind returns null, so this service is only started, never bound. Its instance fields keep
 * their values across repeated onStartCommand calls to the same running instance.
 */
public class FacebookAdapterService extends Service {

    /**
	 * Intent Extras
	 */
    public static final  String                 INTENT_LOGIN_ACTIVITY   = "loginActivity";
    /**
     * This extra and the login extra above carry fully qualified Activity class names, which
     * onStartCommand resolves with Class.forName and passes into every listener it creates.
     */
    public static final  String                 INTENT_DEFAULT_ACTIVITY = "defaultActivity";
    /**
     * The value is a parent directory; setWorkingPath appends SUB_WORKING_PATH to it rather than
     * using it directly.
     */
    public static final  String                 INTENT_WORKING_PATH     = "workingPath";
    /**
     * An absent extra is read as Integer.MAX_VALUE, which setImageRotation treats as "not given"
     * and ignores.
     */
    public static final  String                 INTENT_IMAGE_ROTATION   = "imageRotation";
    /**
     * The width extra and the height extra below are used only as a pair; a start that carries
     * just one of them leaves the scale unchanged.
     */
    public static final  String                 INTENT_IMAGE_SCALE_W    = "imageScaleWidth";
    public static final  String                 INTENT_IMAGE_SCALE_H    = "imageScaleHeight";
    /**
     * When this extra is absent it reads as true, and that value is saved, so a start without it
     * resets cropping to on.
     */
    public static final  String                 INTENT_CROP_IMAGE       = "cropImage";

    /**
	 * Configuration identifiers
	 */
    private static final String                 CFG_WORKING_PATH    	= "workingPath";
    /**
     * These Settings keys are read in onCreate without being rewritten, and are written only when
     * new values arrive through a start intent.
     */
    private static final String                 CFG_IMAGE_ROTATION  	= "imageRotation";
    /**
     * The scale is stored as a whole Dimension object through put/get, not as two separate ints.
     */
    private static final String                 CFG_IMAGE_SCALE     	= "imageScale";
    private static final String                 CFG_CROP_IMAGE      	= "cropImage";

    /**
     * For a working path of "/sdcard/app", files go under "/sdcard/app/FacebookAdapter".
     */
    private static final String                 SUB_WORKING_PATH    	= "FacebookAdapter";
    /**
     * Cover images then live in "/sdcard/app/FacebookAdapter/AlbumCoverPhotos", one generated .jpg
     * file per album.
     */
    private static final String                 COVER_PHOTO_PATH    	= "AlbumCoverPhotos";

    // Receives status updates from the service
    private static SocialAdapterDataListener dataListener = null;

    // Working/state paths
    private File              workingPath       = null;
    /**
     * Each new FacebookAlbum gets its local cover file URL under this directory, so the directory
     * must be set before the album job parses its response.
     */
    private File              coverPhotoPath    = null;

    // Facebook adapter
    private FacebookAdapter   facebookAdapter   = null;

    // Service state
    private boolean           processingAlbums  = false;
    /**
     * This flag and processingAlbums are set inside synchronized(this) blocks and cleared from
     * callback threads when each job ends.
     */
    private boolean           processingFriends = false;

    // Network manager instance for downloading files
    private MobileNetworkManager networkManager = (MobileNetworkManager) NetworkManager.getInstance();

    // Wifi lock held while the social data is downloaded
    private WifiManager.WifiLock wifiLock 		= MobileNetworkManager.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Created to asynchronously download social data");

    // Cover image properties
    private int               imageRotation     = 0;
    private int               imageOverlayResource = -1;
    /**
     * When true, each downloaded cover is decoded, square-cropped and written back over the same
     * file as a JPEG.
     */
    private boolean           cropImage 		= true;

    // Size hint used to pick the cover image to download
    private Dimension         scaledSize        = null;

    // Service status variables
    private List<FacebookAlbum> masterAlbumList = null;

    /**
     * Every Graph request in this class, paged lists and cover photo lookups alike, uses this
     * method.
     */
    private static final String REQUEST_TYPE = "GET";

    /**
     * These ids go with each request to the adapter and come back as the id argument of the
     * listener callbacks.
     */
    private static final int ID_FRIENDS = 82451;
    /**
     * Cover photo lookups in downloadAlbumCoverPhotos reuse this id as well.
     */
    private static final int ID_ALBUMS = 82462;

    /**
     * Both Graph paths are relative and resolved against the logged-in user.
     */
    private static final String GRAPH_PATH_FRIENDS = "me/friends";
    private static final String GRAPH_PATH_ALBUMS = "me/albums";

    /**
     * The first page request carries no parameters; this "limit" is sent only on the follow-up
     * requests that buildPaginatedData issues.
     */
    private static final int PAGINATION_SIZE = 25;

    /**
     * These stay null if the extra is missing or the class cannot be loaded, and are passed as is
     * into each FacebookAdapterListener.
     */
    private Class<? extends Activity> loginActivity     = null;
    private Class<? extends Activity> defaultActivity   = null;

    /**
	 * Set static instance of the data listener.
	 *
	 * @param listener
	 *            an instance of SocialAdapterDataListener to receive and process data
	 */
    public static void setDataListener(SocialAdapterDataListener listener) {
        // Being static, the listener is shared by every instance of this service and can be set
        // before the service is started.
        dataListener = listener;
    }

    /**
     * Replays the lists saved by the last successful runs to the current listener without any
     * network request. It does nothing without a listener, and each list is sent only if Settings
     * holds one under its key; the casts assume the stored objects are lists of the given types.
     */
    public static void forceUpdateDataListener() {
        if(dataListener != null) {
            List<SocialPath> paths = (List<SocialPath>)Settings.getInstance().get(FacebookAdapter.ALBUM_LIST, null);
            if(paths != null) {
                dataListener.onPathListAvailable(paths);
            }

            List<SocialContact> friends = (List<SocialContact>)Settings.getInstance().get(FacebookAdapter.FRIEND_LIST, null);
            if(friends != null) {
                dataListener.onFriendListAvailable(friends);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Settings are applied with saveValue false so that values read from storage are not written
     * straight back; onStartCommand, which runs after onCreate, then overrides them with any
     * intent values and saves those.
     */
    @Override
    public void onCreate() {

        // Set the working path and sub service working path
        setWorkingPath(Settings.getInstance().getString(CFG_WORKING_PATH,null), false);

        // Retrieve saved image rotation setting
        setImageRotation(Settings.getInstance().getInt(CFG_IMAGE_ROTATION, Integer.MAX_VALUE), false);

        // Set the scale size for downloaded images
        setImageScale((Dimension)Settings.getInstance().get(CFG_IMAGE_SCALE, null), false);

        // Setup image cropping
        cropImage(Settings.getInstance().getBoolean(CFG_CROP_IMAGE,true),false);

        // One adapter is created per service instance and used both for the session check in
        // process and for every request.
        facebookAdapter = new FacebookAdapter(null,null,null);
    }

    /**
     * On each start, intent extras update the stored settings first so that the jobs started by
     * process use them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("INFO", "FacebookAdapterService started");

        // The intent is null when the system restarts the sticky service; the settings loaded in
        // onCreate then stand unchanged.
        if(intent != null) {

            // Any failure to read or resolve the class name is swallowed, leaving the value from
            // an earlier start in place.
            try {
                String cls =
                        intent.getStringExtra(INTENT_LOGIN_ACTIVITY);

                if(cls != null) {
                    // The cast is unchecked, so no check that the class really extends Activity
                    // happens here.
                    loginActivity = (Class<? extends Activity>) Class.forName(cls);
                }
            } catch(Exception e) {} // no login activity

            try {
                String cls =
                        intent.getStringExtra(INTENT_DEFAULT_ACTIVITY);

                if(cls != null) {
                    defaultActivity =
                            (Class<? extends Activity>) Class.forName(cls);
                }
            } catch(Exception e) {} // no default activity

            // If the working path is given, use it (this will be saved immediately)
            setWorkingPath(intent.getStringExtra(INTENT_WORKING_PATH), true);

            // Retrieve image rotation setting
            setImageRotation(intent.getIntExtra(INTENT_IMAGE_ROTATION, Integer.MAX_VALUE), true);

            // Crop cover image?
            cropImage(intent.getBooleanExtra(INTENT_CROP_IMAGE,true),true);

            // Retrieve the scale for the downloaded cover images
            if (intent.hasExtra(INTENT_IMAGE_SCALE_W) && intent.hasExtra(INTENT_IMAGE_SCALE_H)) {
                // Both extras are known to be present, so the 0 defaults are not used; for example
                // width 300 and height 300 become Dimension(300, 300), which is stored and saved.
                setImageScale(new Dimension(intent.getIntExtra(INTENT_IMAGE_SCALE_W, 0),intent.getIntExtra(INTENT_IMAGE_SCALE_H, 0)),true);
                Debug.log("Setting Facebook Adapter Service album cover image scales to " + scaledSize.width + " x " + scaledSize.height);
            }

        }

        // process also runs after a sticky restart with a null intent, relying only on the
        // settings restored in onCreate.
        process();

        // A null intent can reach onStartCommand after such a restart, which is why the extras are
        // read only inside the null check.
        return START_STICKY; // re-spawn the service if it is killed
    }

    /**
     * A null path is ignored and keeps any earlier working path. The saved value is the parent
     * path, not the subdirectory, so onCreate applies the same subdirectory step when it reloads
     * it; the results of mkdirs are not checked.
     */
    private void setWorkingPath(String path, boolean saveApplication) {
        if(path != null) {
            workingPath = new File(path,SUB_WORKING_PATH);
            workingPath.mkdirs();

            coverPhotoPath = new File(workingPath,COVER_PHOTO_PATH);
            coverPhotoPath.mkdirs();

            // If told to save, save
            if(saveApplication) {
                try {
                    Settings.getInstance().putString(CFG_WORKING_PATH, path);
                } catch (Exception e) {
                    Log.w("WARNING", "Problem saving working path", e);
                }
            }
        }
    }

    /**
     * Integer.MAX_VALUE means "no value"; any other rotation, including 0 or a negative value, is
     * accepted and optionally saved.
     */
    private void setImageRotation(int rotation, boolean saveValue) {
        if(rotation != Integer.MAX_VALUE) {
            imageRotation = rotation;
            if(saveValue) {
                try {
                    Settings.getInstance().putInt(CFG_IMAGE_ROTATION, rotation);
                } catch (Exception e) {
                    Log.w("WARNING","Problem saving image rotation",e);
                }
            }
        }
    }

    /**
     * A null dimension is ignored, so an earlier or saved scale stays in effect.
     */
    private void setImageScale(Dimension dim, boolean saveValue) {
        if(dim != null) {
            scaledSize = dim;
            if(saveValue) {
                try {
                    Settings.getInstance().put(CFG_IMAGE_SCALE, dim);
                } catch (Exception e) {
                    Log.w("WARNING","Problem saving image scale",e);
                }
            }
        }
    }

    /**
     * Unlike the other setters this has no "not given" value, so every call replaces the flag, and
     * with saveValue true it is saved too.
     */
    private void cropImage(boolean crop, boolean saveValue) {
        cropImage = crop;
        if(saveValue) {
            try {
                Settings.getInstance().putBoolean(CFG_CROP_IMAGE,crop);
            } catch (Exception e) {
                Log.w("WARNING","Problem saving image crop",e);
            }
        }
    }

    /**
     * When both jobs are already running there is nothing new to start; prepareFinish then does
     * nothing, because both flags are still set.
     */
    private void process() {
        synchronized (this) {
            if(processingAlbums && processingFriends) {
                prepareFinish();
                return;
            }
        }

        // Without a working path, cover files cannot be placed, so the service stops unless a job
        // from an earlier start is still running.
        if(workingPath == null) {
            Log.w("WARNING", "Empty working path, FacebookAdapterService cannot continue.");
            prepareFinish();
        } else
        //
        // Check session
        //
        if(!facebookAdapter.isLoggedIn()) {
            Log.w("WARNING", "No user logged in or session invalid. FacebookAdapterService has nothing to do.");
            prepareFinish();
        } else {
            // Both jobs run only when a working path exists and the adapter reports a session.
            Log.i("INFO", "FacebookAdapterService found a user logged in, continuing async services");
            {
                // The lock is released only in prepareFinish, once both jobs have finished. Each
                // job must therefore end in its prepare*Finish on every path. A start while a job
                // still runs keeps the one hold, so that single release frees it.
                if(!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
                // Each build call only starts a thread and returns at once; a job that is already
                // running is skipped, so the two calls return without waiting on each other.
                buildAlbumList();
                buildFriendList();
            }
        }
    }

    /**
     * Called on every way the album job ends, success or error, so the service can stop once the
     * friend job is also done.
     */
    private void prepareAlbumsFinish() {
        processingAlbums = false;
        prepareFinish();
    }

    private void prepareFriendsFinish() {
        processingFriends = false;
        prepareFinish();
    }

    /**
     * Only the call that finds both flags clear releases the Wi-Fi lock and stops the service.
     * Errors from release are ignored so that stopSelf still runs.
     */
    private void prepareFinish() {
        if(!processingAlbums && !processingFriends) {
            try {
                if(wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } catch(Exception e) {}
            stopSelf();
        }
    }

    /**
     * If the album job is already running, this call does not start a second one. It only calls
     * prepareFinish; the running job keeps its flag and clears it when it ends.
     */
    private void buildAlbumList() {
        {
            // The check and the set of the flag happen under one monitor, so two close starts
            // cannot both launch album threads.
            synchronized (this) {
                if(processingAlbums) {
                    prepareFinish();
                    return;
                }

                processingAlbums = true;
            }
        }
        // Launch task
        Thread cloudAlbumProcess = new Thread() {

            @Override
            public void run() {

                {
                    // Load previous configuration/list
                    masterAlbumList = (List<FacebookAlbum>) Settings.getInstance()
                            .get(FacebookAdapter.ALBUM_LIST, new ArrayList<SocialPath>());

                    // The list saved by the previous run, or an empty list on the first run, is
                    // what the new albums are compared against when reusing or deleting cover
                    // files.
                    Debug.log("Facebook async service loaded previously saved masterAlbumList with " + masterAlbumList.size() + " albums");
                }

                // A null work object and null params make this the first page; the listener below
                // receives the merged result of all pages as a single JSON string.
                buildPaginatedData(GRAPH_PATH_ALBUMS, ID_ALBUMS, null, null, new FacebookAdapterListener(FacebookAdapterService.this, loginActivity, defaultActivity) {

                    @Override
                    public void onDataUploaded(long cur, long total) {
                        // nothing
                    }

                    @Override
                    public void onCanceled(int id) {
                        // ignore
                    }

                    @Override
                    public void onError(int id, Throwable throwable) {

                        // The base class handling runs first, then the job is marked finished so
                        // the service can stop.
                        super.onError(id, throwable);

                        prepareAlbumsFinish();
                    }

                    @Override
                    public void onError(int id, int responseCode,
                                        int errorCode, String errorMessage) {

                        super.onError(id,responseCode,errorCode,errorMessage);

                        prepareAlbumsFinish();
                    }

                    @Override
                    public void onComplete(int id, String response) {

                        Debug.log("Retrieved Facebook album list");

                        JSONObject data = null;
                        try {
                            data = new JSONObject(new JSONTokener(response));
                        } catch (Exception e) {
                            // If the paginator produced text that cannot be parsed, the job ends
                            // here through the error path.
                            onError(id, new Exception("Could not parse JSON response from Facebook"));
                            prepareAlbumsFinish();
                            return;
                        }

                        //
                        // Parse the response (and process)
                        //
                        List<SocialPath> albumList = new ArrayList<SocialPath>();
                        JSONArray dataArray = null;
                        try {
                            // If the first page had no "data" node, the paginator returns an empty
                            // object "{}", so this lookup throws and the job ends as an error.
                            dataArray = data.getJSONArray("data");
                        } catch(Exception e){
                            onError(id, new Exception("Facebook response missing data node"));
                            prepareAlbumsFinish();
                            return;
                        }

                        if (dataArray == null) {
                            onError(id, new Exception("No facebook albums exist"));
                            prepareAlbumsFinish();
                        } else {
                            Debug.log("Facebook album list returned from Facebook, found " + dataArray.length() + " albums");
                            // A failure while building one album is logged and that album is left
                            // out; the loop continues with the rest.
                            for (int i = 0; i < dataArray.length(); i++) {
                                try {
                                    JSONObject album = dataArray.getJSONObject(i);

                                    // Each album gets a freshly generated cover file name, a count
                                    // defaulting to 0, a null cover id when "cover_photo" is
                                    // missing, and is marked private when its privacy value is
                                    // "self" or "custom".
                                    FacebookAlbum newAlbum = new FacebookAlbum(album.optString("name","?"),
                                            album.optString("id",null),
                                            new File(coverPhotoPath,
                                                    FileUtil.generateFileName(".jpg")).toURI().toURL(),
                                            album.optInt("count",0),
                                            album.optString("cover_photo", null),
                                            album.optString("privacy","").equals("self") || album.optString("privacy", "").equals("custom"));

                                    // When "can_upload" is missing the album is treated as
                                    // writable.
                                    newAlbum.setWritable(album.optBoolean("can_upload", true));
                                    newAlbum.setExternalLink(album.optString("link",null));

                                    // Reuse the previously downloaded cover image if the cover photo is unchanged
                                    if(newAlbum.getCoverPhotoId() != null) {
                                        // Old and new entries are matched by album id. For
                                        // example, album A with cover 10 before and 10 now reuses
                                        // the old file and retrieved flag, so no download is
                                        // needed; with cover 11 now, the old file is deleted and
                                        // the freshly generated name is downloaded later.
                                        for(FacebookAlbum oldPath : masterAlbumList) {
                                            if(oldPath.getPathId().equals(newAlbum.getPathId())) {
                                                if(oldPath.getCoverPhotoId() != null && newAlbum.getCoverPhotoId() != null && oldPath.getCoverPhotoId().equals(newAlbum.getCoverPhotoId())) {
                                                    newAlbum.setPathImage(oldPath.getPathImage());
                                                    newAlbum.setRetrieved(oldPath.hasRetrieved());
                                                } else {
                                                    // Delete old cover photo
                                                    new File(oldPath.getPathImage().getFile()).delete();
                                                }
                                                // Only the first old entry with the same album id is
                                                // considered.
                                                break;
                                            }
                                        }
                                    }

                                    albumList.add(newAlbum);

                                } catch (Exception e) {
                                    Log.w("WARNING", e);
                                }
                            }

                            // Cleanup old/deleted/invalid images (delete)
                            for(FacebookAlbum oldPath : masterAlbumList) {
                                // An old cover file survives only if some new album has both the
                                // same album id and the same cover id; new albums without a cover
                                // id never count as a match.
                                boolean found = false;

                                for(SocialPath newPath : albumList) {
                                    if(((FacebookAlbum)newPath).getCoverPhotoId() == null) {
                                        continue;
                                    }
                                    if(newPath.getPathId().equals(oldPath.getPathId()) && ((FacebookAlbum)newPath).getCoverPhotoId().equals(oldPath.getCoverPhotoId())) {
                                        found = true;
                                        break;
                                    }
                                }

                                // For example, an album removed remotely has no match, so its
                                // cached cover file is deleted if it still exists.
                                if(!found && new File(oldPath.getPathImage().getFile()).exists()) {
                                    Debug.log("Deleting no longer required album cover image for " + oldPath.getPathName());
                                    // Doesn't exist, so delete to free up space.
                                    new File(oldPath.getPathImage().getFile()).delete();
                                }
                            }

                            // Save configuration prior to new callbacks
                            try {
                                // The list is saved before the listener is told and before any
                                // download, so Settings already holds the new list when the
                                // callbacks run. downloadAlbumCoverPhotos then runs on this same
                                // callback thread and blocks per album, so the job is marked
                                // finished only after all covers are handled.
                                Settings.getInstance().put(
                                        FacebookAdapter.ALBUM_LIST,
                                        albumList);
                                if (dataListener != null) {
                                    dataListener.onPathListAvailable(albumList);
                                }
                            } catch (Exception e) {
                                Debug.log("WARNING","Problem saving album list", e);
                            }

                            // Do additional data required (download album cover photos)
                            downloadAlbumCoverPhotos(albumList);

                            // done.
                            prepareAlbumsFinish();
                        }
                    }
                });
            }
        };

        // Launch the service process
        cloudAlbumProcess.start();
    }


    /**
     * Same flow as the album job, but there is no earlier list to merge with: the new friend list
     * simply replaces the saved one.
     */
    private void buildFriendList() {
        {
            synchronized (this) {
                if (processingFriends) {
                    prepareFinish();
                    return;
                }

                processingFriends = true;
            }
        }

        // Launch task
        Thread cloudFriendsProcess = new Thread() {

            @Override
            public void run() {
                // As with albums, null work and params request the first page, and onComplete
                // receives all pages merged into one "data" array.
                buildPaginatedData(GRAPH_PATH_FRIENDS, ID_FRIENDS, null, null, new FacebookAdapterListener(FacebookAdapterService.this, loginActivity, defaultActivity) {

                    @Override
                    public void onDataUploaded(long cur, long total) {
                        // nothing
                    }

                    @Override
                    public void onCanceled(int id) {
                        // ignore
                    }

                    @Override
                    public void onError(int id, Throwable throwable) {

                        Debug.log("FRIENDS: error: " + throwable.getMessage());

                        // The base class handling runs before the friend job is marked finished.
                        super.onError(id, throwable);
                        prepareFriendsFinish();
                    }

                    @Override
                    public void onError(int id, int responseCode, int errorCode, String errorMessage) {

                        Debug.log("FRIENDS: error: " + errorMessage);

                        super.onError(id,responseCode,errorCode,errorMessage);
                        prepareFriendsFinish();
                    }

                    @Override
                    public void onComplete(int id, String response) {

                        Debug.log("Retrieved Facebook friend list");

                        JSONObject data = null;
                        try {
                            data = new JSONObject(new JSONTokener(response));
                        } catch (Exception e) {
                            onError(id, new Exception("Could not parse JSON response from Facebook"));
                            prepareFriendsFinish();
                            return;
                        }

                        //
                        // Parse the response (and process)
                        //
                        List<SocialContact> friendList = new ArrayList<SocialContact>();
                        JSONArray dataArray = null;
                        try {
                            // A merged result without a "data" node, such as the "{}" returned
                            // when the first page has none, ends the job as an error.
                            dataArray = data.getJSONArray("data");
                        } catch(Exception e){
                            onError(id, new Exception("Facebook response missing data node"));
                            prepareFriendsFinish();
                            return;
                        }

                        if (dataArray == null) {
                            onError(id, new Exception("No facebook albums exist"));
                            prepareFriendsFinish();
                        } else {
                            Debug.log("Facebook friend list returned from Facebook, found " + dataArray.length() + " friends");
                            // A friend entry without an id or name is still added, with null for
                            // the missing field; only an exception skips an entry.
                            for (int i = 0; i < dataArray.length(); i++) {
                                try {
                                    JSONObject friend = dataArray.getJSONObject(i);
                                    SocialContact newFriend =
                                            new SocialContact(friend.optString("id", null),
                                                    friend.optString("name", null));

                                    friendList.add(newFriend);

                                } catch (Exception e) {
                                    Debug.log("Problem creating/adding friend to array");
                                }
                            }

                            // Save configuration prior to new callbacks
                            try {
                                // Saved before the listener is called, so a listener that reads
                                // Settings sees the same list it was given.
                                Settings.getInstance().put(
                                        FacebookAdapter.FRIEND_LIST,
                                        friendList);
                                if (dataListener != null) {
                                    dataListener.onFriendListAvailable(friendList);
                                }
                            } catch (Exception e) {
                                Debug.log("WARNING","Problem saving friend list", e);
                            }

                            // done.
                            prepareFriendsFinish();
                        }
                    }
                });
            }
        };

        // Launch the service process
        cloudFriendsProcess.start();
    }

    /**
     * Fetches one page and, from inside its callback, requests the next page with the same worker
     * object, so pages accumulate into a single "data" array. For example, 25 items with an
     * "after" cursor lead to a second request; 3 more items with paging lead to a third; an empty
     * third page ends the chain and cb gets 28 items. Results reach cb only through its onComplete
     * or onError, on the adapter's callback thread.
     */
    private void buildPaginatedData(final String path, final int responseId, final JSONObject work, final Bundle params, final FacebookAdapterListener cb) {

        // params is null on the first call; later calls pass "limit" and, for cursor paging,
        // "after".
        facebookAdapter.request(path, params, REQUEST_TYPE, responseId,
                new FacebookAdapterListener(FacebookAdapterService.this, loginActivity, defaultActivity) {
                    @Override
                    public void onCanceled(int id) {

                        // Ignore
                    }

                    @Override
                    public void onError(int id, Throwable throwable) {

                        // Request errors go straight to cb, and any pages collected before the
                        // failed request are not passed on.
                        cb.onError(id, throwable);
                    }

                    @Override
                    public void onError(int id, int responseCode,
                                        int errorCode, String errorMessage) {

                        cb.onError(id, responseCode,errorCode,errorMessage);
                    }

                    @Override
                    public void onComplete(int id, String response) {

                        Debug.log("Retrieved Facebook paginated data for path " + path);

                        JSONObject worker = null;
                        // Later pages receive the same worker object, so each one appends to the
                        // array collected so far.
                        if(work == null) {
                            worker = new JSONObject();
                        } else {
                            worker = work;
                        }

                        JSONObject data = null;
                        JSONArray workerArray = null;
                        try {
                            data = new JSONObject(new JSONTokener(response));
                            // A page without a "data" node ends the chain with whatever has been
                            // collected, which is "{}" on the first page.
                            if(!data.has("data")) {
                                // No data, return the object
                                cb.onComplete(id,
                                        worker.toString());
                                return;
                            }
                            JSONArray dataArray = data.getJSONArray("data");
                            // The existing array is reused so that earlier pages' items stay ahead
                            // of the new ones.
                            if(worker.has("data")) {
                                workerArray = worker.getJSONArray("data");
                            } else {
                                workerArray = new JSONArray();
                            }

                            for(int i=0;i<dataArray.length();i++) {
                                workerArray.put(dataArray.get(i));
                            }

                            worker.put("data",workerArray);

                            // An empty page ends the chain even if it still has paging info, which
                            // stops the requests from repeating forever on empty pages.
                            if(data.has("paging") && dataArray.length() > 0) {

                                JSONObject paging = data.getJSONObject("paging");

                                // Cursor specific
                                if(paging.has("cursors")) {
                                    // Cursor paging re-requests the same path with the "after"
                                    // cursor taken from this page.
                                    Bundle nextParams = new Bundle();
                                    nextParams.putInt("limit", PAGINATION_SIZE);
                                    nextParams.putString("after", paging.getJSONObject("cursors").getString("after"));
                                    buildPaginatedData(path, responseId, worker, nextParams, cb);
                                    return;
                                } else if(paging.has("next")) {
                                    Bundle nextParams = new Bundle();
                                    nextParams.putInt("limit", PAGINATION_SIZE);
                                    String newPath = new URL(paging.getString("next")).getFile();
                                    if(newPath.startsWith("/")){
                                        newPath = newPath.replaceFirst("/","");
                                    }
                                    buildPaginatedData(newPath, responseId, worker, nextParams, cb);
                                    return;
                                } else {
                                    // Don't know what to do. Just return the object.
                                    cb.onComplete(id,
                                            worker.toString());
                                    return;
                                }
                            } else {
                                // No Paging, return the object
                                cb.onComplete(id,
                                        worker.toString());
                            }
                        } catch (Exception e) {
                            // If any items were collected before the failure, they are returned as
                            // a partial result instead of an error.
                            if(workerArray != null && workerArray.length() > 0) {
                                // Return the partial data collected so far
                                cb.onComplete(id, worker.toString());
                                return;
                            }
                            // This goes to this listener's own onError, which forwards the error
                            // to cb.
                            onError(id, new Exception("Could not parse JSON response from Facebook"));
                            return;
                        }
                    }

                    @Override
                    public void onDataUploaded(long cur, long total) {

                        // Ignore
                    }
                });
    }

    /**
     * Downloads covers one album at a time: it sends a request, then waits on a local lock that
     * the request callback notifies, for up to 2*60*1000 = 120000 ms (two minutes). Albums that
     * need no download are passed to the data listener at once. The shared albums list is saved
     * again after each successful download.
     */
    private void downloadAlbumCoverPhotos(final List<SocialPath> albums) {

        // A new lock per call, so waits from one album run cannot be woken by another run's
        // callbacks.
        final Object lock = new Object();

        for(SocialPath path : albums) {
            final FacebookAlbum album = (FacebookAlbum)path;

            // A download happens only if the album has a cover id and either was never retrieved
            // or its local file has gone; for example a reused, retrieved cover whose file still
            // exists is skipped.
            if(album.getCoverPhotoId() != null
                    && (!album.hasRetrieved() || !new File(album.getPathImage().getFile()).exists())) {

                // The cover photo id is requested as a Graph node; its "images" array lists the
                // sizes that are available.
                facebookAdapter.request(album.getCoverPhotoId(), null,
                        REQUEST_TYPE, ID_ALBUMS,
                        new FacebookAdapterListener(FacebookAdapterService.this,
                                loginActivity, defaultActivity) {

                            @Override
                            public void onDataUploaded(long cur, long total) {
                            }

                            @Override
                            public void onCanceled(int id) {
                            }

                            @Override
                            public void onComplete(int id, String response) {

                                // The finally block notifies the lock on every way out of
                                // onComplete, including the early error returns, so the waiting
                                // loop moves on without using up the timeout. If the request fails
                                // before onComplete, nothing notifies and the loop waits the full
                                // two minutes.
                                try {
                                    JSONObject data = null;
                                    try {
                                        data = new JSONObject(new JSONTokener(response));
                                    } catch (Exception e) {
                                        onError(id, new Exception(
                                                "Could not parse JSON respose from Facebook to retrieve the cover photo information"));
                                        return;
                                    }

                                    URL selectedResource = null;
                                    try {
                                        // Every entry is parsed into a FacebookImage, and
                                        // DimensionUtils picks one in LESSTHAN_NEAREST mode
                                        // against scaledSize; its path becomes the download URL.
                                        JSONArray dataArray = data.getJSONArray("images");
                                        FacebookImage[] facebookImages = new FacebookImage[dataArray.length()];
                                        for(int i=0;i<dataArray.length();i++) {
                                            facebookImages[i] = new FacebookImage(dataArray.getJSONObject(i));
                                        }

                                        selectedResource = new URL(((FacebookImage) DimensionUtils.getOptimalSize(
                                                DimensionUtils.SizeMode.LESSTHAN_NEAREST,
                                                facebookImages, scaledSize)).path);

                                    } catch(Exception e) {
                                        onError(id, new Exception("Facebook response missing images array"));
                                        return;
                                    }

                                    try {
                                        //
                                        // Download the resource
                                        //
                                        Debug.log("Downloading Facebook album image for " + album.getPathName());
                                        // The target is the album's local file URL, either newly
                                        // generated or reused from the previous run.
                                        File coverPhoto = new File(album.getPathImage().getFile());

                                        // Check for the directory being present
                                        if (coverPhoto.getParentFile() != null
                                                && !coverPhoto.getParentFile()
                                                .exists()) {
                                            coverPhoto.getParentFile().mkdirs();
                                        }
                                        // The download writes straight into the album's cover
                                        // file.
                                        networkManager.downloadFile(selectedResource, coverPhoto);

                                        //
                                        // Square-crop the downloaded photo and save it back as JPEG
                                        //
                                        if(cropImage) {
                                            // The crop reads the downloaded file and writes the
                                            // result back over the same file at JPEG quality 100.
                                            Bitmap image = GraphicsUtils.squareCropFromFile(coverPhoto.getAbsolutePath());
                                            FileOutputStream out = null;

                                            try {
                                                out = new FileOutputStream(coverPhoto);

                                                image.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                            } catch (Exception exp) {
                                                Debug.log("Problem cropping and saving image");
                                            } finally {
                                                if (out != null) {
                                                    out.close();
                                                }
                                                // Recycling in finally frees the bitmap memory
                                                // whether or not the write succeeded.
                                                image.recycle();
                                            }

                                        }

                                        // The flag is set only after the download and crop steps
                                        // finished without an exception, and the listener is told
                                        // only then.
                                        album.setRetrieved(true);
                                        if(dataListener != null) {
                                            dataListener.onPathImageAvailable(album);
                                        }
                                    } catch (Exception e) {
                                        // Any download or crop failure leaves the album
                                        // unretrieved, so the next run tries it again.
                                        onError(id, e);
                                        return;
                                    }

                                    try {
                                        Debug.log("Saving album list that cover image has been downloaded: " + album.hasRetrieved());

                                        // The album objects are the ones in this list, so saving
                                        // the whole list records the retrieved flag and lets a
                                        // later run skip covers already downloaded.
                                        Settings.getInstance().put(FacebookAdapter.ALBUM_LIST,
                                                albums);
                                    } catch (Exception e) {
                                        Log.w("WARNING", "Problem saving album list",e);
                                    }
                                } finally {
                                    // Let the waiting loop move on to the next album
                                    synchronized (lock) {
                                        // Wakes the loop below that is waiting on this album's
                                        // request.
                                        lock.notifyAll();
                                    }
                                }
                            }
                        });

                // Waits on the same lock the callback notifies; an interrupt or any exception from
                // wait is ignored and the loop moves to the next album.
                synchronized (lock) {
                    try {
                        // Wait for this cover photo request to complete before the next one
                        lock.wait(2 * 60 * 1000);
                    } catch (Exception e) {
                    }
                }
            }
            else {
                // A cover that is already cached, or an album with no cover id, is reported at
                // once so the listener can show it without a request.
                if(dataListener != null) {
                    dataListener.onPathImageAvailable(album);
                }
            }
        }
    }

}
