package com.quatelin.JSON;

/**
 * The error thrown by this package; a platform org.json.JSONException, so callers may catch either.
 */
public class JSONException extends org.json.JSONException {
  /**
   * Fixed so that instances serialized by one build of this class can be read by another.
   */
  private static final long serialVersionUID = 2431876034151326413L;

  public JSONException( String message ) {
    super( message );
  }
}
