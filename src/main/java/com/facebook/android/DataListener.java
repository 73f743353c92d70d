package com.facebook.android;

/**
 * Callback for upload progress, with totals in bytes uploaded so far.
 */
public interface DataListener {
	int getWriteChunkSize();
	void onDataUploaded(long totalUploaded, long totalSize);
}
