package com.quatelin.mobile.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DataListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.social.SocialAdapter;
import com.quatelin.mobile.social.SocialAdapterDataListener;
import com.quatelin.mobile.social.SocialAdapterListener;
import com.quatelin.mobile.social.SocialContact;
import com.quatelin.mobile.social.SocialPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookAdapter implements SocialAdapter 
{	
	/**
	 * Key for storing access token in the settings file.
	 */
	public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	
	/**
	 * Key for storing access token expiration in the settings file.
	 */
	public static final String FACEBOOK_ACCESS_TOKEN_EXPIRY = "facebookAccessTokenExpiry";
	
	/**
	 * Key for storing access id in the settings file.
	 */
	public static final String FACEBOOK_ACCESS_ID = "facebookAccessId";
	
	/**
	 * Identifier for working directory in the social adapter settings file.
	 */
	public static final String WORKING_PATH = "facebookAdapterWorkingPath";
	
	/**
	 * Key for storing the facebook friend list in the settings file.
	 */
	public static final String FRIEND_LIST = "facebookFriendList";
	
	/**
	 * Key for storing the facebook album list in the settings file.
	 */
	public static final String ALBUM_LIST = "facebookAlbumList";
	
	/**
	 * Graph path of the user's albums.
	 */
	public static final String ALBUM_PREFIX = "me/albums";
	
	/**
	 * Graph path of the user's feed.
	 */
	public static final String WALL_PREFIX = "me/feed";
	
	/**
	 * Graph path of the current user.
	 */
	public static final String ME = "me";
	
	/**
	 * Placeholder replaced by the target id in upload paths.
	 */
	public static final String UID = "::UID::";
	
	/**
	 * Graph path template for photo uploads.
	 */
	public static final String UPLOAD_PHOTO = "::UID::/photos";
	
	/**
	 * Graph path for video uploads.
	 */
	public static final String UPLOAD_VIDEO = "me/videos";
	
	public static final String PRIVACY_PUBLIC = "{'value':'EVERYONE'}"; 
	public static final String PRIVACY_PRIVATE = "{'value':'SELF'}"; 
	public static final String PRIVACY_FRIENDS = "{'value':'ALL_FRIENDS'}"; 
	
	/**
	 * Request id for login actions.
	 */
	public static final int LOGIN_ACTIVITY_RESULT_ID = 2934698;
	
	/**
	 * Request id is used for account information actions.
	 */
	public static final int ACCOUNT_INFO_RESPONSE = 472457;
	
	/**
	 * Request id that is used for the extend access token operation.
	 */
	public static final int EXTEND_TOKEN_ACTIVITY_RESULT_ID = 572876;
	
	/**
	 * Request id for album list responses.
	 */
	public static final int GET_ALL_PATHS_RESPONSE = 56193567;
	
	/**
	 * Request id that is used for wall posts.
	 */
	public static final int WALL_POST_RESPONSE = -682534;
	
	private boolean debug = false;
	private Facebook facebook = null;
	private Activity activity = null;
	private String id = null;
	private String accessToken = null;
	private long expires = 0;
	private File workingPath = null;
	private boolean asyncServiceStarted = false;
	private boolean uploadsPaused = false;
	
	private AsyncFacebookRunner asyncRunner = null;
	
	public static final int LISTENER_UPDATE_AFTER = 2048;
	
	/**
	  * Empty constructor
	  */
	public FacebookAdapter()
	{
		
	}
	
	/**
	  * Constructor initializes the adapter.
	  * @see #initialize(Activity, String, File)
	  */
	public FacebookAdapter(Activity activity, String id, File workingPath)
	{
		initialize(activity, id, workingPath);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#initialize(android.app.Activity, java.lang.String, java.io.File)
	 */
	public void initialize(Activity activity, String id, File workingPath)
	{
		setFallbackActivity(activity);
		this.workingPath = workingPath;
		
		// When no id is passed, the stored id is used, both for this.id and the Facebook
		// instance below.
		if(id == null) 
		{
			id = Settings.getInstance().getString(FACEBOOK_ACCESS_ID, null);
		}
		else
		{	
			// A failure to persist the id is ignored, so the adapter still initializes for this
			// session.
			try
			{
				Settings.getInstance().putString(FACEBOOK_ACCESS_ID, id);
			}
			catch(Exception e) { }
		}
		this.id = id;
		
		// A null working path falls back to the saved one, and only if a saved entry exists;
		// otherwise this.workingPath stays null.
		if(workingPath == null)
		{
			if(Settings.getInstance().contains(WORKING_PATH))
				this.workingPath = new File(Settings.getInstance().getString(WORKING_PATH, null));
		}
		else
		{
			try
			{
				Settings.getInstance().putString(WORKING_PATH, workingPath.getAbsolutePath());
			}
			catch(Exception e)
			{
				
			}
		}
		
		/**
		 * Pull tokens from settings data
		 */
		accessToken = Settings.getInstance().getString(FACEBOOK_ACCESS_TOKEN, null);
		// An expiry of 0 means none is stored, so the check below leaves the Facebook default in
		// place.
		expires = Settings.getInstance().getLong(FACEBOOK_ACCESS_TOKEN_EXPIRY, 0);
		
		/**
		 * Create new instance of the facebook class
		 */
		facebook = new Facebook(id);
		
		// Only a stored token is applied, so a new instance with nothing saved starts without a
		// session.
		if(accessToken != null) facebook.setAccessToken(accessToken);

		if(expires != 0) facebook.setAccessExpires(expires);
		
		// The runner wraps this Facebook instance, so it must be recreated whenever initialize
		// replaces the instance.
		asyncRunner = new AsyncFacebookRunner(facebook);
	}
		
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#setFallbackActivity(android.app.Activity)
	 */
	public void setFallbackActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#enableDebug(boolean)
	 */
	public void enableDebug(boolean val)
	{
		debug = val;
		Util.ENABLE_LOG = val;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#getId()
	 */
	public String getId() 
	{
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#getPreLoginData()
	 */
	public String[] getPreLoginData()
	{
		// The expiry is returned as a decimal string so the pair can be fed back into preLogin
		// unchanged.
		return new String[]{ accessToken, Long.toString(expires) };
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#preLogin(java.lang.String[])
	 */
	public void preLogin(String ... args) throws Exception
	{
		// Exactly two entries are required: the token, then the expiry in milliseconds. A null
		// entry keeps the current value. A non-numeric expiry throws NumberFormatException from
		// parseLong. The session that login checks gets the result.
		if(args.length != 2) throw new Exception("Missing access token and expiry");
		
		if(args[0] != null) accessToken = args[0];
		if(args[1] != null) expires = Long.parseLong(args[1]);
		facebook.setAccessToken(accessToken);
		facebook.setAccessExpires(expires);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#login(java.lang.String[], com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void login(final String[] permissions, final SocialAdapterListener listener) throws Exception
	{
		Log.i("INFO", "Authenticating Facebook user");
		// When there is no token in memory, the persisted token and expiry are restored before the
		// session is checked.
		if(facebook.getAccessToken() == null)
		{
			facebook.setAccessToken(Settings.getInstance().getString(FACEBOOK_ACCESS_TOKEN, null));
			Debug.log("Using Facebook token: "+facebook.getAccessToken());
			if(Settings.getInstance().contains(FACEBOOK_ACCESS_TOKEN_EXPIRY))
				facebook.setAccessExpires(Settings.getInstance().getLong(FACEBOOK_ACCESS_TOKEN_EXPIRY, 0));
		}
		
		// An invalid session with no token at all goes straight to the login dialog. With a token
		// present, the adapter first tries to extend it and falls back to the dialog if the
		// extension fails.
		if(!facebook.isSessionValid())
		{
			if(facebook.getAccessToken() == null)
			{
				authorize(permissions, listener);
			}
			else
			{
				// Extension results are reported under LOGIN_ACTIVITY_RESULT_ID, so callers of
				// login see one id whichever route succeeds.
				extendAccessToken(new SocialAdapterListener()
				{
					public void onComplete(int action, String msg)
					{
						if(listener != null)
							listener.onComplete(LOGIN_ACTIVITY_RESULT_ID, msg);
					}

					public void onDataUploaded(long id, long amount) { }

					public void onCanceled(int id) 
					{
						listener.onCanceled(id);
					}

					// Either error path starts the full authorize flow with the original listener
					// instead of reporting the error.
					public void onError(int id, int code, int responseCode, String message)
					{
						authorize(permissions, listener);
					}
					
					public void onError(int id, Throwable error)
					{
						authorize(permissions, listener);
					}
				});
			}		
		}
		else
		{
			if(listener != null)
				listener.onComplete(LOGIN_ACTIVITY_RESULT_ID, "Authorized");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#logout()
	 */
	public void logout() 
	{
		try
		{
			// Each removal is wrapped on its own, so a failure on one key still lets the later
			// cleanup run.
			Settings.getInstance().remove(FACEBOOK_ACCESS_TOKEN);
		}
		catch(Exception e) { }
		
		try
		{
			Settings.getInstance().remove(FACEBOOK_ACCESS_TOKEN_EXPIRY);
		}
		catch(Exception e) { }
		
		Debug.log("Cleaning up facebook album images");
		// The cached album thumbnails are deleted from disk before the list itself is dropped;
		// after removal their file names could no longer be found.
		List<SocialPath> albumList = (List<SocialPath>) Settings.getInstance().get(ALBUM_LIST, new ArrayList<SocialPath>());
		if(albumList != null)
		{
			for(SocialPath p : albumList)
			{
				File f = new File(p.getPathImage().getFile());
				f.delete();
			}
		}
		
		try
		{
			Settings.getInstance().remove(ALBUM_LIST);
		}
		catch(Exception e) { }
		
		// The SDK logout call runs on a separate thread. Settings are already cleared at this
		// point, but the in-memory token is reset only after that call returns.
		new Thread()
		{
			public void run()
			{
				try
				{
					facebook.logout(activity);
				}
				catch(Exception e)
				{
					Debug.log("Problem logging out of facebook", e);
				}
				
				facebook.setAccessToken(null);
				facebook.setAccessExpires(0);
			}
		}.start();
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#extendAccessToken(com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void extendAccessToken(final SocialAdapterListener listener)
	{
		// On success the new token is persisted before the listener is told, so a listener reading
		// settings sees the extended token.
		facebook.extendAccessToken(activity, new Facebook.ServiceListener()
		{
			public void onComplete(Bundle values)
			{	
				// Unlike login, this listener is not null-checked, so callers must pass one.
				saveTokenData();
				Log.i("INFO", "Access token extended");
				listener.onComplete(EXTEND_TOKEN_ACTIVITY_RESULT_ID, "Access token extended");				
			}
			
					
			public void onFacebookError(FacebookError e)
			{
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
			}
			
			public void onError(Error e)
			{
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#isLoggedIn()
	 */
	public boolean isLoggedIn()
	{
		return facebook.isSessionValid();
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#extendAccessTokenIfNeeded(com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void extendAccessTokenIfNeeded(final SocialAdapterListener listener)
	{
		// Same handling as extendAccessToken, except the SDK decides whether a refresh is due.
		facebook.extendAccessTokenIfNeeded(activity, new Facebook.ServiceListener()
		{
			public void onComplete(Bundle values)
			{
				saveTokenData();
				Log.i("INFO", "Access token extended");
				listener.onComplete(EXTEND_TOKEN_ACTIVITY_RESULT_ID, "Access token extended");	
			}
			
			public void onFacebookError(FacebookError e)
			{
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);	
			}
			
			public void onError(Error e)
			{
				listener.onError(EXTEND_TOKEN_ACTIVITY_RESULT_ID, e);	
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#onActivityResult(int, int, android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Must be forwarded from the host Activity's onActivityResult, or the authorize dialog
		// flow never completes.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#startAsyncDataService(android.os.Bundle)
	 */
	public void startAsyncDataService(Bundle config)
	{
		// The working path must be set before this call, because it is added to the caller's
		// config bundle, which is then passed to the service as extras.
		asyncServiceStarted = true;
		Intent serviceIntent = new Intent(activity, FacebookAdapterService.class);
		config.putString(FacebookAdapterService.INTENT_WORKING_PATH, workingPath.getAbsolutePath());
		serviceIntent.putExtras(config);
		activity.startService(serviceIntent);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#setDataListener(com.quatelin.mobile.social.SocialAdapterDataListener)
	 */
	public void setDataListener(SocialAdapterDataListener listener)
	{
		// Forcing an update right away gives a newly attached listener the current service state
		// without waiting for the next change.
		FacebookAdapterService.setDataListener(listener);
		FacebookAdapterService.forceUpdateDataListener();
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#pauseUploads()
	 */
	public void pauseUploads()
	{
		Debug.log("Pausing uploads");
		uploadsPaused = true;
		// The flag tracks the state locally for uploadsPaused(), while Util does the actual
		// pausing of upload streams.
		Util.pauseUploads();
	}

	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#resumeUploads()
	 */
	public void resumeUploads()
	{
		Debug.log("Resuming uploads");
		uploadsPaused = false;
		Util.resumeUploads();
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#uploadsPaused()
	 */
	public boolean uploadsPaused()
	{
		return uploadsPaused;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#cancelPost(long)
	 */
	public void cancelPost(long token)
	{
		Debug.log("Canceling post for id "+token);
		// The token is the id returned by postData.
		Util.cancelUpload(token);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#isSocialAppInstalled()
	 */
	public boolean isSocialAppInstalled()
	{
		boolean isInstalled = false;
		try 
		{
			// getPackageInfo throws when the package is absent, so reaching the next line means
			// the Facebook app is installed.
			activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			isInstalled = true;
		}
		catch (Exception e) 
		{
			isInstalled = false;
		}
		
		return isInstalled;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#getAccountInfo(com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void getAccountInfo(SocialAdapterListener listener)
	{
		request(ME, null, "GET", ACCOUNT_INFO_RESPONSE, listener);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#createPath(java.lang.String, com.quatelin.mobile.social.SocialAdapter.Privacy, com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void createPath(String name, SocialAdapter.Privacy privacy, SocialAdapterListener listener)
	{
		Bundle parameters = new Bundle();
		parameters.putString("name", name);
		parameters.putString("message", name);
		// Privacy is optional here; when it is omitted, the album is created with the server's
		// default.
		if(privacy != null) parameters.putString("privacy", getPrivacyString(privacy));
		
		request(ALBUM_PREFIX, parameters, "POST", CREATE_PATH_RESPONSE, listener);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#deletePath(com.quatelin.mobile.social.SocialPath, com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void deletePath(SocialPath path, SocialAdapterListener listener)
	{
		request(path.getPathId(), null, "DELETE", DELETE_PATH_RESPONSE, listener);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#getPathList()
	 */
	public List<SocialPath> getPathList()
	{
		return (List<SocialPath>) Settings.getInstance().get(ALBUM_LIST, new ArrayList<SocialPath>());
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#postData(com.quatelin.mobile.social.SocialAdapter.DataType, com.quatelin.mobile.social.SocialAdapter.Privacy, java.lang.String, java.lang.Object, java.lang.String, com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public long postData(SocialAdapter.DataType type, SocialAdapter.Privacy privacy, String path, Object data,
			String caption, final SocialAdapterListener listener)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Uploads pass the token explicitly in the parameters, since they use a different runner
		// overload from request().
		parameters.put("access_token", accessToken);
		
		String uploadPath = null;
		switch(type)
		{
			case Video:
				parameters.put("title", caption);
				parameters.put("filename", data);
				parameters.put("privacy", getPrivacyString(privacy));
				// The path becomes a replaceAll replacement string, so a '$' or '\' in it would be
				// treated specially. UPLOAD_VIDEO contains no placeholder, so videos always go to
				// me/videos whatever the path. For a photo with path "123", the result is
				// "123/photos".
				uploadPath = (path == null) ? UPLOAD_VIDEO.replaceAll(UID, ME) : UPLOAD_VIDEO.replaceAll(UID, path);
				break;
			case Picture:
			default:
				parameters.put("caption", caption);
				parameters.put("photo", data);
				uploadPath = (path == null) ? UPLOAD_PHOTO.replaceAll(UID, ME) : UPLOAD_PHOTO.replaceAll(UID, path);
				break;
		}

		// The start time in milliseconds doubles as the upload id passed to the runner and
		// returned for cancelPost.
		long id = System.currentTimeMillis();
		asyncRunner.request(id, uploadPath, parameters , "POST", 
			new DataListener()
			{
				public void onDataUploaded(long id, long amount)
				{
					listener.onDataUploaded(id, amount);
				}
				
				public int getWriteChunkSize()
				{
					// Progress is reported to the listener every 2048 bytes written.
					return LISTENER_UPDATE_AFTER;
				}
			}, 
			new AsyncFacebookRunner.RequestListener()
			{
				public void onComplete(String response, Object state)
				{
					if(debug) Debug.log(response);
					// Every outcome of a data post is reported under POST_DATA_RESPONSE.
					listener.onComplete(POST_DATA_RESPONSE, response);
				}
	
				public void onIOException(IOException e, Object state)
				{
					listener.onError(POST_DATA_RESPONSE, e);
				}
	
				public void onFacebookError(FacebookError e, Object state)
				{
					listener.onError(POST_DATA_RESPONSE, e);
				}
	
				public void onFileNotFoundException(FileNotFoundException e,
						Object state)
				{	
					listener.onError(POST_DATA_RESPONSE, e);
				}
	
				public void onMalformedURLException(MalformedURLException e,
						Object state)
				{
					listener.onError(POST_DATA_RESPONSE, e);
				}
	
				public void onException(Exception e, Object state)
				{	
					listener.onError(POST_DATA_RESPONSE, e);
				}

				public void onCanceled(Object state)
				{
					listener.onCanceled(POST_DATA_RESPONSE);
				}
			},
			null
		);
		
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#getContactList()
	 */
	public List<SocialContact> getContactList()
	{
		return (List<SocialContact>) Settings.getInstance().get(FRIEND_LIST, new ArrayList<SocialContact>());
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#post(java.lang.String, com.quatelin.mobile.social.SocialAdapterListener)
	 */
	public void post(String message, SocialAdapterListener listener) 
	{
		Bundle params = new Bundle();
		params.putString("message", message);
		
		request(WALL_PREFIX, params, "POST", WALL_POST_RESPONSE, listener);
	}
	
	/**
	 * Helper method that wraps the common service calls to the
	 * Facebook Async runner.
	 * @param path Sub graph path.
	 * @param params Bundle of parameters.
	 * @param httpMethod HTTP method type.
	 * @param requestId Request id that will be passed on success or failure.
	 * @param listener Listener to inform on success/failure.
	 */
	public void request(final String path, final Bundle params, final String httpMethod, final int requestId, final SocialAdapterListener listener)
	{
		// The params and listener are used unchanged in every callback. The listener must not be
		// null, because each outcome calls it.
		asyncRunner.request(path, params, httpMethod, 
				new AsyncFacebookRunner.RequestListener()
		{
			public void onComplete(String response, Object state)
			{
				if(debug) Debug.log(response);
				listener.onComplete(requestId, response);
			}

			public void onIOException(IOException e, Object state)
			{
				listener.onError(requestId, e);
			}

			public void onFacebookError(FacebookError e, Object state)
			{
				listener.onError(requestId, e);
			}

			public void onFileNotFoundException(FileNotFoundException e,
					Object state)
			{	
				listener.onError(requestId, e);
			}

			public void onMalformedURLException(MalformedURLException e,
					Object state)
			{
				listener.onError(requestId, e);
			}

			public void onException(Exception e, Object state)
			{	
				listener.onError(requestId, e);
			}
			
			public void onCanceled(Object state)
			{
				listener.onCanceled(requestId);
			}
		}, 
			null
		);
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#openPage(java.lang.String)
	 */
	public void openPage(String url) throws Exception
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+url)));
		}
		catch(Exception e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/"+url)));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapter#likePage(java.lang.String)
	 */
	public Object likePage(String pageId) throws Exception
	{
		return null;
	}
	
	//
	// HELPERS
	//
	
	/**
	  * Initialize a login operation
	  * @param permissions Permissions for access to Facebook.
	  * @param listener {@link SocialAdapterListener} for call back notification.
	  */
	private void authorize(String[] permissions, final SocialAdapterListener listener)
	{
		facebook.authorize(activity, permissions,
			new Facebook.DialogListener()
			{
				public void onComplete(Bundle values)
				{	
					// The token is persisted before the listener is told, so a later login finds
					// it in settings.
					if(debug) Debug.log(values.toString());
					saveTokenData();
					
					if(listener != null)
						listener.onComplete(LOGIN_ACTIVITY_RESULT_ID, "Authorized");
				}
				
				public void onFacebookError(FacebookError error)
				{
					if(listener != null)
							listener.onError(LOGIN_ACTIVITY_RESULT_ID, error);	
				}
				
				public void onError(DialogError error)
				{
					if(listener != null)
						listener.onError(LOGIN_ACTIVITY_RESULT_ID, error);	
				}
				
				public void onCancel()
				{
					if(listener != null)
						listener.onCanceled(LOGIN_ACTIVITY_RESULT_ID);	
				}
			}
		);
	}
	
	/**
	  * Internal helper to store token data in the settings file.
	  */
	private void saveTokenData()
	{
		// The in-memory copy is updated even if writing to settings fails.
		accessToken = facebook.getAccessToken();
		expires = facebook.getAccessExpires();
		try
		{
			Settings.getInstance().putString(FACEBOOK_ACCESS_TOKEN, facebook.getAccessToken());
			Settings.getInstance().putLong(FACEBOOK_ACCESS_TOKEN_EXPIRY, facebook.getAccessExpires());
		}
		catch(Exception e)
		{
			Log.w("WARNING", e);
		}
	}
	
	private String getPrivacyString(SocialAdapter.Privacy privacy)
	{
		String result = null;
		// Switching on a null privacy throws NullPointerException; values without their own case
		// map to the private setting.
		switch(privacy)
		{
			case Friends:
				result = PRIVACY_FRIENDS;
				break;
			case Private:
				result = PRIVACY_PRIVATE;
				break;
			case Public:
				result = PRIVACY_PUBLIC;
				break;
			default:
				result = PRIVACY_PRIVATE;
				break;
		}
		
		return result;
	}
}
