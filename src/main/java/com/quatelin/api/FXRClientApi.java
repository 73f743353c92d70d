/*
 * Sends ApiRequests over HTTP and wraps the replies in ApiResponse, keeping shared static state:
 * the default URL, outgoing and incoming encryption settings, and a pause flag. createRequest
 * builds the standard body with random data and an action/subAction node; submit waits while
 * requests are paused, resolves the URL, may derive a one-time key from random data placed in it,
 * encrypts POST and PUT bodies with that key, and reads the whole reply before disconnecting.
 * Connection success or IO failure is reported to NetworkManager.
 */
package com.quatelin.api;

import com.quatelin.JSON.JSONObject;
import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.EncryptionScheme;
import com.quatelin.crypto.OneTimeKey;
import com.quatelin.log.Log;
import com.quatelin.net.NetworkManager;
import com.quatelin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FXRClientApi {

  /**
   * Placeholder in a URL; submit replaces each occurrence with fresh random data.
   */
  public final static String RANDOMDATA_TAG = "::RANDOMDATA::";

  public static boolean DEBUG = false;

  private static String connectionURL = null;
  /**
   * Volatile so the unlocked check in submit sees updates from pauseNewRequests without holding
   * requestLock.
   */
  private static volatile boolean requestHold = false;
  private static Object requestLock = new Object();
  private static Cryptography outgoingCrypto = new Cryptography();
  private static EncryptionScheme incomingScheme = EncryptionScheme.XTEA;

  public static void setGlobalResponseValidator(ResponseValidator validator) {
    if (validator != null) {
      ApiResponse.setGlobalValidator(validator);
    }
  }

  public static EncryptionScheme getOutgoingEncryptionScheme() {
    return outgoingCrypto.getEncryptionScheme();
  }

  public static void setOutgoingEncryptionScheme(EncryptionScheme scheme) {
    outgoingCrypto.setEncryptionScheme(scheme);
  }

  public static EncryptionScheme getIncomingEncryptionScheme() {
    return incomingScheme;
  }

  public static void setIncomingEncryptionScheme(EncryptionScheme scheme) {
    incomingScheme = scheme;
  }

  public static String getConnectionURL() {
    return connectionURL;
  }

  public static void setConnectionURL(URL url) {
    FXRClientApi.connectionURL = url.toExternalForm();
  }

  public static void setConnectionURL(String url) {
    FXRClientApi.connectionURL = url;
  }

  /**
   * Pausing only sets the flag; resuming also wakes every thread waiting in submit.
   */
  public static void pauseNewRequests(boolean val) {
    requestHold = val;
    if (!val) {
      synchronized (requestLock) {
        requestLock.notifyAll();
      }
    }
  }

  public static ApiRequest createRequest(String action, String subAction) throws Exception {
    return createRequest(action, subAction, null);
  }

  public static ApiRequest createRequest(String action, String subAction, URL url) throws Exception {
    ApiRequest request = new ApiRequest(url);
    // Every body carries fresh random data under randomData, alongside the request node.
    request.put(ApiTypes.Tag.randomData.toString(), Utils.getRandomData());

    JSONObject requestNode = new JSONObject();
    requestNode.put(ApiTypes.Tag.action.toString(), action);
    requestNode.put(ApiTypes.Tag.subAction.toString(), subAction);
    request.put("request", requestNode);

    return request;
  }

  public static ApiResponse submit(ApiRequest request) throws Exception {
    return submit(request, null);
  }

  public static ApiResponse submit(ApiRequest request, String key) throws Exception {
    HttpURLConnection hc = null;
    OutputStream out = null;

    try {
      if (requestHold && !(request.ignoreHolds())) {
        synchronized (requestLock) {
          // Loops rather than waiting once, so a spurious wakeup or a new pause before the thread
          // runs keeps it waiting.
          while (requestHold) {
            requestLock.wait();
          }
        }
      }

      String url;
      if (request.getURL() == null) {
        url = getConnectionURL();
      }
      else {
        url = request.getURL().toExternalForm();
      }

      if (url.contains(RANDOMDATA_TAG)) {
        String randomData = Utils.getRandomData();
        url = url.replaceAll(RANDOMDATA_TAG, randomData);

        // A caller-supplied key wins; otherwise the key is derived from the same random data sent
        // in the URL.
        if (key == null) {
          key = OneTimeKey.make(randomData);
        }
      }

      if (DEBUG) {
        System.out.println("  Sending: " + request + " to: " + url);
      }

      hc = (HttpURLConnection) new URL(url).openConnection();

      if (request.getType() == ApiRequest.RequestType.POST || request.getType() == ApiRequest.RequestType.PUT) {
        byte[] requestBody = request.toString().getBytes("UTF-8");
        // Without a key, or with no outgoing scheme, the body is sent as plain UTF-8 JSON.
        if (key != null && getOutgoingEncryptionScheme() != null) {
          requestBody = outgoingCrypto.encrypt(requestBody, key);
        }

        hc.setRequestProperty("Content-Type", request.getContentType());
        hc.setRequestMethod(request.getType().name());
        hc.setDoOutput(true);
        hc.setDoInput(true);

        out = hc.getOutputStream();
        out.write(requestBody);

        out.flush();
        out.close();
      }
      else {
        hc = (HttpURLConnection) new URL(url).openConnection();
        hc.setRequestProperty("Content-Type", "binary/octet-stream");
        hc.setRequestMethod(request.getType().name());
        hc.setDoOutput(false);
        hc.setDoInput(true);
      }

      // The constructor reads and parses the entire body here, so the finally block's disconnect
      // comes after the data is consumed.
      ApiResponse response = new ApiResponse(request, hc, incomingScheme, key);

      if (DEBUG) {
        ByteArrayOutputStream out0 = new ByteArrayOutputStream();
        Utils.streamCopy(response.getInputStream(), out0);
        System.out.println("  Received: " + response);
      }

      try {
        NetworkManager.getInstance().notifyConnection(true);
      }
      catch (Exception ex) {
        // a failing connection notification must not fail an otherwise good request
      }

      return response;
    }
    catch (IOException ioe) {
      // Only IOException marks the connection as down; other exceptions propagate without
      // notification.
      NetworkManager.getInstance().notifyConnection(false);
      throw ioe;
    }
    catch (OutOfMemoryError ofe) {
      Log.globalLog(Log.LogLevel.CRITICAL, ofe.getMessage());
      throw ofe;
    }
    finally {
      if (out != null) {
        out.close();
      }

      if (hc != null) {
        hc.disconnect();
      }
    }
  }
}
