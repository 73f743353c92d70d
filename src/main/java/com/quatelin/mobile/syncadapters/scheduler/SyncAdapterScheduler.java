/*
 * Keeps a persisted map between task ids and ScheduledTask class names, and registers an Android
 * periodic sync for each id under one fixed local account. Each public method first calls init,
 * which lazily loads the settings store and the map into static fields shared by every call in the
 * process. Scheduling stores and saves the entry, makes sure the account exists, checks the
 * provider authority, then adds a periodic sync whose extras carry the id. Removal drops the entry
 * and removes the sync that has the same extras. getScheduledTaskById turns an id back into a new
 * task instance.
 */
package com.quatelin.mobile.syncadapters.scheduler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.quatelin.date.Reoccurrence;
import com.quatelin.mobile.R;
import com.quatelin.mobile.config.Settings;
import com.quatelin.mobile.debug.Debug;
import com.quatelin.utils.TwoWayMap;

import java.util.ArrayList;

public final class SyncAdapterScheduler {
	private static final String SETTINGS_ID = "com.quatelin.mobile.syncadapter.scheduler.SyncScheduler";
	/**
	 * MODE_MULTI_PROCESS exists only from Honeycomb on, so older releases fall back to
	 * MODE_PRIVATE.
	 */
	private static final int    SETTINGS_MODE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)?Context.MODE_MULTI_PROCESS:Context.MODE_PRIVATE;
	private static final String SETTINGS_KEY = "taskList";
	/**
	 * checkProvider rejects the provider resource string when it equals this value.
	 */
	private static final String DEFAULT_PROVIDER = "DEFAULT";
	
	private static final String ACCOUNT_TYPE = "com.quatelin.mobile.syncadapters.scheduler.Account";
	private static final String ACCOUNT_NAME = "SyncScheduler";
		
	public static final String BUNDLE_KEY_ID = "taskId";
	
	private static Settings schedulerSettings = null;
	/**
	 * Maps id to class name, and getKey gives the reverse lookup; init loads it once, after which
	 * it is changed in memory and written back by save.
	 */
	private static TwoWayMap<Long, String> taskList = null;
	
	private SyncAdapterScheduler(){}
	
	public static synchronized long scheduleTask(Context context, Class<? extends ScheduledTask> task, Reoccurrence options) throws Exception{
		init(context);
		// A task class already in the map keeps its old id, so rescheduling replaces its sync
		// rather than adding a second one; otherwise the id is the current time in milliseconds.
		long id = System.currentTimeMillis();
		if  (taskList.values().contains(task.getName())){
			id = taskList.getKey(task.getName());
		}
		taskList.put(id, task.getName());
		save();
		
		addSyncAccount(context);
		
		try{
			checkProvider(context);
			
			// The id in the extras identifies this periodic sync; removePeriodicSync matches on
			// extras, so removeTask rebuilds an identical bundle.
			Bundle scheduleBundle = new Bundle();
			scheduleBundle.putLong(BUNDLE_KEY_ID, id);
			
			Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
			
			ContentResolver.setSyncAutomatically(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), true);
		    // addPeriodicSync takes seconds, so the interval is divided by 1000; for example,
		    // 3600000 gives a period of 3600.
		    ContentResolver.addPeriodicSync(
		            account,
		            context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider),
		            scheduleBundle,
		            options.interval/1000);
		    Debug.log("Periodic sync set for period: " + options.interval/1000);
		}catch(Exception e){
			// On failure, the map entry just saved is dropped again before the error is rethrown
			// with the cause's message.
			removeTask(context, id);
			Debug.log("Could not add periodic sync");
			throw new Exception("Could not schedule task, period sync failed: " + e.getMessage());
		}
		
		return id;
		
	}
	
	public static void removeAllTasks(Context context) throws Exception{
		init(context);
		
		// removeTask removes entries from taskList, so the loop runs over a copy of the key set.
		for (Long id : new ArrayList<Long>(taskList.keySet())){
			removeTask(context, id);
		}
	}
	
	public static void removeTask(Context context, Class<? extends ScheduledTask> task) throws Exception{		
		init(context);
		
		// A class name that is not in the map gives null, and then nothing is removed.
		Long id = taskList.getKey(task.getName());
		if (id != null){
			removeTask(context, id.longValue());
		}
	}
	
	public static void removeTask(Context context, long id) throws Exception{
		init(context);
		
		// Unknown ids are ignored. The map is saved before the sync is removed, so the entry is
		// gone even when the sync call throws.
		if (taskList.containsKey(id)){
			taskList.remove(id);
			save();
			addSyncAccount(context);
			
			try{
				Bundle scheduleBundle = new Bundle();
				scheduleBundle.putLong(BUNDLE_KEY_ID, id);

				Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);

				ContentResolver.setSyncAutomatically(account, context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), true);
				ContentResolver.removePeriodicSync(
						account, 
						context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider), 
						scheduleBundle);
				Debug.log("Periodic sync removed for id: " + id);
			}catch(Exception e){
				Debug.log("Could not remove periodic sync for id: " + id);
				throw new Exception("Could not remove task for id: " + id);
			}
		}
	}
	
	
	
	public static ScheduledTask getScheduledTaskById(Context context, long id) throws Exception{
		init(context);
		
		if (taskList.containsKey(id) == false){
			throw new Exception("Task id does not exist: " + id + " TaskList Size: " + taskList.size() + " Keys: " + taskList.keySet());
		}
		
		String taskStr = taskList.get(id);
		if (taskStr == null){
			throw new Exception("No task specified for id: " + id);
		}else{
			// Builds a fresh object on each call, so the stored class needs an accessible
			// no-argument constructor; if it has none, the reflection exception propagates.
			return (ScheduledTask) Class.forName(taskStr).newInstance();
		}
	}
	
	
	private static void init(Context context){
		if (schedulerSettings == null){
			schedulerSettings = new Settings(context, SETTINGS_ID, SETTINGS_MODE);
			schedulerSettings.setCommitType(Settings.CommitType.Synchronous);
		}
		if (taskList == null){
			// When nothing is stored under the key, an empty map is used, and it is only persisted
			// on the next save.
			taskList = (TwoWayMap<Long, String>) schedulerSettings.get(SETTINGS_KEY, new TwoWayMap<Long, String>());
		}
	}
	
	private static void save() throws Exception{
		if (taskList != null){
			schedulerSettings.put(SETTINGS_KEY, taskList);
		}
	}
	
	private static void addSyncAccount(Context context){
		Account newAccount = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        AccountManager accountManager = 
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);
                
        // addAccountExplicitly returns false when the account cannot be added, for example because
        // it already exists. This is only logged, because scheduling and removal both call this
        // method every time.
        if (accountManager.addAccountExplicitly(newAccount, null, null) == false){
        	Debug.log("Could not add account, perhaps it already exists");
        }else{
        	Debug.log("SyncScheduler Account added");
        }
	}
	
	private static void checkProvider(Context context) throws Exception{
		String provider = context.getResources().getString(R.string.fxr_syncadapter_scheduler_Provider);
		Debug.log("SyncAdapterScheduler Provider: " + provider);
		// Throwing here sends scheduleTask into its catch block, which removes the task again.
		if (provider == null || provider.equals(DEFAULT_PROVIDER)){
			Toast.makeText(context, "DEVELOPER: " + "SyncAdapterScheduler string setting " + "fxr.syncadapter.scheduler.Provider " + "NOT SET", Toast.LENGTH_LONG).show();
			throw new Exception("DEVELOPER: " + "SyncAdapterScheduler string setting " + "fxr.syncadapter.scheduler.Provider " + "NOT SET");
		}
	}
	
}
