package com.quatelin.mobile.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.mobile.social.SocialAdapterListener;

/**
 * <p>
 * Adapter listener that helps abstract away Facebook authentication and 
 * permission issues. On session, OAuth or permission errors it starts the
 * attached login activity (if a context and login activity are set), passing
 * the error code, subcode and message as the extras "error.code",
 * "error.subcode" and "error.message".
 * </p>
 */
public abstract class FacebookAdapterListener implements SocialAdapterListener
{
	/**
	 * Invalid session have been encountered.
	 */
	public static final int ERROR_CODE_SESSION = 102;
	
	/**
	 * Oauth has been denied for application.
	 */
	public static final int ERROR_CODE_OAUTH = 190;
	
	/**
	 * The api call violated a permissions check in the app.
	 */
	public static final int ERROR_CODE_API_DENIED = 10;
	
	/**
	 * Codes that range from 200 - 299 indicate some issue with permissions.
	 */
	public static final int ERROR_RANGE_LOW_API = 200;
	/**
	 * Codes that range from 200 - 299 indicate some issue with permissions.
	 */
	public static final int ERROR_RANGE_HIGH_API = 299;
	
	/**
	 * Sub code indicating facebook app is not installed.
	 */
	public static final int ERROR_SUBCODE_NOT_INSTALLED = 458;
	
	/**
	 * Sub code indicating that the password has been changed since last login.
	 */
	public static final int ERROR_SUBCODE_PWD_CHANGED 	= 460;
	
	/**
	 * Sub code indicating that the access token for facebook has expired
	 */
	public static final int ERROR_SUBCODE_TOKEN_EXPIRED = 463;
	
	/**
	 * Sub code indicating that the token has not been confirmed by the intended user
	 */
	public static final int ERROR_SUBCODE_TOKEN_UNCONFIRMED = 464;
	
	/**
	 * Sub code indicating that the token is invalid for the application or user
	 */
	public static final int ERROR_SUBCODE_TOKEN_INVALID = 467;
	
	/**
	 * Sub code indication a checkpoint has been reached for the user and they need
	 * to go the facebook site to resolve it.
	 */
	public static final int ERROR_SUBCODE_CHECKPOINTED = 459;
	
	private static final String ERROR_NODE = "error";
	private static final String ERROR_NODE_MESSAGE = "message";
	private static final String ERROR_NODE_CODE = "code";
	private static final String ERROR_NODE_SUBCODE = "subcode";
	
	private Context context = null;
	private Class<? extends Activity> loginActivity = null;
	private Class<? extends Activity> defaultActivity = null;
	
	/**
	  * Default constructor does nothing
	  */
	public FacebookAdapterListener()
	{
		
	}
	
	/**
	  * Constructor that takes a context object only.
	  * @param context Context that the login/default activity will be initiated from.
	  */
	public FacebookAdapterListener(Context context)
	{
		setContext(context);
	}
	
	/**
	  * Constructor that takes the context as well as the login and default activity classes.
	  * @param context Context that the login/default activity will be initiated from.
	  * @param loginActivity Activity class that will be used for resolving token/login issues.
	  * @param defaultActivity The activity to invoke in the case no specific exception handler is available. 
	  */	
	public FacebookAdapterListener(Context context, Class<? extends Activity> loginActivity, Class<? extends Activity> defaultActivity)
	{
		this(context);
		setLoginActivityClass(loginActivity);
		setDefaultActivityClass(defaultActivity);
	}
	
	/**
	  * Sets the context for the entire FacebookAdapterListener. Will be used for
	  * context.startActivity(...)
	  */
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	  * Sets the login activity class for handling authentication.
	  * @param loginActivity Login activity class.
	  */
	public void setLoginActivityClass(Class<? extends Activity> loginActivity)
	{
		this.loginActivity = loginActivity;
	}
	
	/**
	  * Sets the default activity class for handling when no other solution exists.
	  * @param defaultActivity The activity to invoke in the case no specific exception handler is available. 
	  */
	public void setDefaultActivityClass(Class<? extends Activity> defaultActivity)
	{
		this.defaultActivity = defaultActivity;
	}
	
	/**
	  * Handles the error codes sent back from Facebook; authentication and permission
	  * errors start the login activity, all others are ignored.
	  */
	public void onError(int id, int code, int subCode, String message)
	{
		Debug.log("FacebookAdapterListener: Error: "+code+" Sub: "+subCode+" Msg: "+message);
		
		// Every code from 200 to 299 is collapsed to 200, so one case label covers the whole
		// permission range. The intent extra then carries 200 rather than the original code.
		if(code >= ERROR_RANGE_LOW_API && code <= ERROR_RANGE_HIGH_API)
			code = ERROR_RANGE_LOW_API;
		
		switch(code)
		{
			case ERROR_CODE_SESSION:
			case ERROR_CODE_OAUTH:
			case ERROR_CODE_API_DENIED:
			case ERROR_RANGE_LOW_API:
				
				// Without both a context and a login activity there is nothing to start, so auth
				// errors are only logged.
				if(loginActivity == null || context == null)
				{
					Debug.log("Facebook login/auth error occurred however there is no forwarding activity attached or a null context");
					return;
				}
				
				Intent intent = new Intent(context, loginActivity);
				// NEW_TASK is required because the context may not be an Activity, for example an
				// application or service context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// CLEAR_TASK exists from Honeycomb on. Older versions use NO_HISTORY and
				// EXCLUDE_FROM_RECENTS so the login screen does not remain behind.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				else
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);	
				}
				
				intent.putExtra(ERROR_CODE, code);
				intent.putExtra(ERROR_SUBCODE, subCode);
				intent.putExtra(ERROR_MESSAGE, message);

				context.startActivity(intent);
				
				break;
			default:
				
				break;
		}

	}
	
	/* (non-Javadoc)
	 * @see com.quatelin.mobile.social.SocialAdapterListener#onError(int, java.lang.Throwable)
	 */
	public void onError(int id, Throwable throwable)
	{	
		if(throwable != null) Debug.log("FacebookAdapterListener: Error Throwable: "+throwable.getMessage(), throwable);
		
		try
		{
			if(throwable != null)
			{
				// The throwable message is expected to be a JSON body holding an "error" object. A
				// missing object makes errNode null, and that exception is caught below.
				JSONObject object = new JSONObject(new JSONTokener(throwable.getMessage()));
				JSONObject errNode = object.optJSONObject(ERROR_NODE);
				// NO_CODE marks an absent code; it matches no case, so such errors are ignored.
				int code = errNode.optInt(ERROR_NODE_CODE, NO_CODE);
				int subcode = errNode.optInt(ERROR_NODE_SUBCODE, NO_CODE);
				String message = errNode.optString(ERROR_NODE_MESSAGE);
				
				onError(id, code, subcode, message);
			}
		}
		catch(Exception e)
		{
			Log.w("WARNING", e.getMessage()+" : Could not parse facebook error message from throwable: "+throwable.getMessage());
		}
	}
}
