package com.quatelin.mobile.support.cache;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapPool {

	private LruCache<String, Bitmap> cache = null;
	private float percentageUse = 0;
	private int count = 10;
	
	private boolean useCount = false;
	
	public BitmapPool(float percentage){
		setSize(percentage);
	}
	
	public BitmapPool(int count){
		setSize(count);
	}
	
	public void add(String key, Bitmap bitmap){
		// An existing entry for the key is kept and the new bitmap is dropped; the lookup also
		// marks that entry as recently used.
		if (get(key) == null){
			cache.put(key, bitmap);
		}
	}
	
	public Bitmap get(String key){
		return cache.get(key);
	}
	
	private void setSize(int count){
		useCount = true;
		this.count = count;
		// In count mode each entry has size 1, so the cache holds at most count bitmaps.
		cache = new LruCache<String, Bitmap>(count);
	}
	
	private void setSize(float percentage){
		useCount = false;
		//gets the percentage of total application memory to use for image cache
		percentageUse = percentage; 
	
		//convert maxMemory to kb
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);		
		//get the max size of where to allocate the cache ... used below with size of method
		final int cacheSize = (int)(maxMemory * percentageUse); 
				
		//create the cache	
		cache = new LruCache<String, Bitmap>(cacheSize){
			@Override
			protected int sizeOf(String key, Bitmap bitmap){			
				// Entry sizes are in kilobytes to match the kilobyte cacheSize; before API 12
				// getByteCount is unavailable, so rowBytes times height gives the same figure.
				return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)?(bitmap.getByteCount()/1024):((bitmap.getRowBytes() * bitmap.getHeight())/1024);
			}			
		};
	}
}
