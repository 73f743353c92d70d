package com.quatelin.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A named persistent store over SharedPreferences. Objects are kept by Java serialization.
 */
public class Settings {
	/**
	 * How changes reach storage: Synchronous before the call returns, Asynchronous in the
	 * background.
	 */
	public enum CommitType {
		Synchronous,
		Asynchronous
	}
	
	private static Settings instance = null;
	
	private final SharedPreferences preferences;
	private CommitType commitType = CommitType.Asynchronous;
	
	/**
	 * @param context The context to use.
	 * @param name The name of the store.
	 * @param mode The Context.MODE_* the store is opened with.
	 */
	public Settings(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
	}
	
	public static void setInstance(Settings settings) {
		instance = settings;
	}
	
	public static Settings getInstance() {
		return instance;
	}
	
	public void setCommitType(CommitType commitType) {
		this.commitType = commitType;
	}
	
	public boolean contains(String key) {
		return preferences.contains(key);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	
	/**
	 * Returns the object stored under key by put, or defaultValue when there is none or it can
	 * no longer be read.
	 */
	public Object get(String key, Object defaultValue) {
		String data = preferences.getString(key, null);
		if (data == null) {
			return defaultValue;
		}
		
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public void putBoolean(String key, boolean value) throws Exception {
		commit(preferences.edit().putBoolean(key, value));
	}
	
	public void putInt(String key, int value) throws Exception {
		commit(preferences.edit().putInt(key, value));
	}
	
	public void putLong(String key, long value) throws Exception {
		commit(preferences.edit().putLong(key, value));
	}
	
	public void putString(String key, String value) throws Exception {
		commit(preferences.edit().putString(key, value));
	}
	
	/**
	 * Stores a Serializable object under key.
	 */
	public void put(String key, Object value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
	}
	
	public void remove(String key) throws Exception {
		commit(preferences.edit().remove(key));
	}
	
	private void commit(SharedPreferences.Editor editor) throws Exception {
		if (commitType == CommitType.Synchronous) {
			if (!editor.commit()) {
				throw new Exception("Settings could not be written");
			}
		} else {
			editor.apply();
		}
	}
}
