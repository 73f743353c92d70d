/*
 * Holds one API call's JSON body (it extends JSONObject) plus the settings FXRClientApi.submit and
 * ApiResponse read: URL, HTTP method, content type, hold bypass, validation and a progress
 * callback.
 */
package com.quatelin.api;

import com.quatelin.JSON.JSONObject;
import com.quatelin.gui.UpdateableObject;

import java.net.URL;

public class ApiRequest extends JSONObject {
  public enum RequestType {
    POST, GET, PUT, DELETE
  }

  private boolean validateResponse = true;
  /**
   * When null, submit falls back to the global connection URL.
   */
  private URL overrideUrl = null;
  /**
   * When true, submit sends even while new requests are paused.
   */
  private boolean ignoreHolds = false;
  private RequestType requestType = RequestType.POST;
  private UpdateableObject statusCallback = null;
  private String contentType = "binary/octet-stream";

  public ApiRequest() {
  }

  public ApiRequest(URL url) {
    overrideUrl = url;
  }

  public void validateResponse(boolean val) {
    this.validateResponse = val;
  }

  public boolean validateResponse() {
    return this.validateResponse;
  }

  public URL getURL() {
    return overrideUrl;
  }

  public void setURL(URL url) {
    this.overrideUrl = url;
  }

  public void ignoreHolds(boolean val) {
    this.ignoreHolds = val;
  }

  public boolean ignoreHolds() {
    return this.ignoreHolds;
  }

  /**
   * A null argument is ignored, leaving the previous type in place.
   */
  public void setType(RequestType requestType) {
    if (requestType != null) {
      this.requestType = requestType;
    }
  }

  public RequestType getType() {
    return this.requestType;
  }

  /**
   * ApiResponse sizes this from the response headers and updates it during the body read.
   */
  public void setStatusCallBack(UpdateableObject callBack) {
    this.statusCallback = callBack;
  }

  public UpdateableObject getStatusCallBack() {
    return this.statusCallback;
  }

  public void setContentType(String type){
    contentType = type;
  }

  public String getContentType(){
    return contentType;
  }
}
