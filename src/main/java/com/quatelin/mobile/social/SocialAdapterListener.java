/*
 * Callbacks by which a SocialAdapter reports how a request ended: completion with an id,
 * cancellation, upload progress, or an error given as codes and message or as a Throwable.
 */
package com.quatelin.mobile.social;

public interface SocialAdapterListener {
	public static final String ERROR_CODE = "error.code";
	public static final String ERROR_SUBCODE = "error.subcode";
	public static final String ERROR_MESSAGE = "error.message";
	public static final int NO_CODE = Integer.MIN_VALUE;

	public void onComplete(int requestId, String id);

	public void onCanceled(int requestId);

	public void onDataUploaded(long dataId, long uploaded);

	public void onError(int requestId, int code, int subcode, String message);

	public void onError(int requestId, Throwable error);
}
