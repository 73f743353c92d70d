/*
 * Reads an HTTP response body fully into memory, optionally decrypts it, and parses it as JSON
 * whose "response" node carries an application code and message. The work happens in the
 * constructors through attachConnection, which records the HTTP status, sizes the request's
 * progress callback and calls populateSelf; failures there are not thrown but stored for
 * getException. A static validator, when set, runs at the end of every populateSelf for requests
 * that ask for validation.
 */
package com.quatelin.api;

import com.quatelin.JSON.JSONObject;
import com.quatelin.JSON.JSONTokener;
import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.EncryptionScheme;
import com.quatelin.exceptions.EncryptionException;
import com.quatelin.gui.UpdateableObject;
import com.quatelin.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class ApiResponse {

  /**
   * Response header whose integer value, when present, is used as the progress maximum instead of
   * Content-Length.
   */
  private static final String RAW_SIZE = "rawSize";

  /**
   * Shared by all instances; hasValidator mirrors whether it is set.
   */
  private static ResponseValidator validator = null;
  private static boolean hasValidator = false;

  private ApiRequest originalRequest = null;
  private HttpURLConnection conn = null;
  private InputStream stream = null;
  private Cryptography crypto = null;
  private String key = null;
  private ByteArrayInputStream raw = null;
  private Exception exception = null;
  private int serverResponseCode = -1;

  protected JSONObject mainObj = null;
  protected JSONObject responseObj = null;

  public ApiResponse() {

  }

  public ApiResponse(ApiRequest request, HttpURLConnection conn) {
    this.originalRequest = request;
    attachConnection(conn);
  }

  public ApiResponse(ApiRequest request, HttpURLConnection conn, EncryptionScheme scheme, String key) {
    this.originalRequest = request;
    attachConnection(conn, scheme, key);
  }

  public static void setGlobalValidator(ResponseValidator validator) {
    if (validator != null) {
      ApiResponse.validator = validator;
      hasValidator = true;
    }
  }

  public static ResponseValidator getGlobalValidator() {
    return ApiResponse.validator;
  }

  public static void removeGlobalValidator() {
    ApiResponse.validator = null;
    hasValidator = false;
  }

  public void attachConnection(HttpURLConnection conn) {
    attachConnection(conn, null, null);
  }

  public void attachConnection(HttpURLConnection conn, EncryptionScheme scheme, String key) {
    try {
      this.conn = conn;
      serverResponseCode = conn.getResponseCode();
      stream = conn.getInputStream();

      if (originalRequest != null) {
        try {
          UpdateableObject update = originalRequest.getStatusCallBack();
          if (update != null) {
            // A malformed size is swallowed by the inner catch, so progress sizing never stops the
            // body from being read.
            String rawSize = conn.getHeaderField(RAW_SIZE);
            if (rawSize != null) {
              update.setMaximum(Integer.parseInt(rawSize));
            }
            else {
              // getContentLength returns -1 when the length is unknown, in which case no maximum
              // is set.
              if (update != null && conn.getContentLength() != -1) {
                update.setMaximum(conn.getContentLength());
              }
            }
          }
        }
        catch (Exception ex) {
        }
      }

      if (scheme != null) {
        crypto = new Cryptography(scheme);
      }

      this.key = key;

      populateSelf();
    }
    catch (Exception ex) {
      setException(ex);
    }
  }

  /**
   * Reuses another response's buffered body; key is cleared so it is parsed as plaintext, not
   * decrypted again.
   */
  public void populateFrom(ApiResponse response) throws Exception {
    stream = response.getInputStream();
    key = null;
    populateSelf();
  }

  public int getServerResponseCode() {
    return this.serverResponseCode;
  }

  /**
   * Reads the code from the parsed "response" node; when the body had none or did not parse,
   * responseObj is null and the caught exception yields NoConnection, -1.
   */
  public int getResponseCode() {
    int i;
    try {
      i = responseObj.getInt(ApiTypes.ResponseNode.code.toString());
    }
    catch (Exception ex) {
      i = ApiTypes.ServerResponseCode.NoConnection.value;
    }
    return i;
  }

  public String getResponseMessage() {
    String s = null;
    try {
      s = responseObj.getString(ApiTypes.ResponseNode.message.toString());
    }
    catch (Exception ex) {
    }
    return s;
  }

  public ApiRequest getOriginalRequest() {
    return this.originalRequest;
  }

  @Override
  public String toString() {
    return (mainObj != null ? mainObj.toString() : "-STREAM-");
  }

  public JSONObject getRawResponse() {
    return this.mainObj;
  }

  /**
   * Returns the buffered body rewound to its start; closing a ByteArrayInputStream has no effect,
   * so it stays readable after populateSelf.
   */
  public InputStream getInputStream() {
    return this.raw;
  }

  public Exception getException() {
    return this.exception;
  }

  private void populateSelf() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStreamReader reader = null;
    try {
      if (stream != null) {
        // The whole body is copied into memory first so it can be decrypted, parsed and re-read
        // later.
        Utils.streamCopy(stream, out, originalRequest != null ? originalRequest.getStatusCallBack() : null);
        raw = new ByteArrayInputStream(out.toByteArray());
        if (key != null && crypto != null) {
          try {
            out.reset();
            crypto.decrypt(raw, out, key);
            raw = new ByteArrayInputStream(out.toByteArray());
          }
          catch (Throwable ex) {
            // Rewinds the undecrypted buffer, which getInputStream then exposes, before the
            // failure is reported as an EncryptionException.
            raw.reset();
            throw new EncryptionException(ex);
          }
        }
        reader = new InputStreamReader(raw);
        try {
          // Parse errors are ignored, leaving mainObj and responseObj null; toString then prints
          // -STREAM-.
          mainObj = new JSONObject(new JSONTokener(reader));
          responseObj = mainObj.optJSONObject(ApiTypes.MainNode.response.toString());
        }
        catch (Exception ex) {

        }
        raw.reset();
      }
      else {
        throw new IOException("No stream to consume");
      }
    }
    catch (Exception ex) {
      setException(ex);
    }
    finally {
      if (out != null) {
        try {
          out.flush();
          out.close();
        }
        catch (Exception ex) {
        }
      }

      if (stream != null) {
        try {
          stream.close();
          conn.disconnect();
        }
        catch (Exception ex) {
        }
      }

      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ex) {
        }
      }

      if (raw != null) {
        try {
          raw.close();
        }
        catch (Exception ex) {
        }
      }

      // Runs in finally, so the validator also sees responses whose reading or decryption failed.
      if (hasValidator && originalRequest != null && originalRequest.validateResponse()) {
        validator.validate(originalRequest, this);
      }
    }
  }

  private void setException(Exception exception) {
    this.exception = exception;
  }
}
