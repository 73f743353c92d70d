/*
 * Sends metrics to the server as one "metrics"/"create" request, each Metric turned into JSON by
 * BeanUtils and gathered into an array under "metrics".
 */
package com.quatelin.api;

import com.quatelin.JSON.JSONArray;
import com.quatelin.metrics.Metric;
import com.quatelin.utils.BeanUtils;

import java.net.URL;
import java.util.List;
import java.util.Vector;

public class ApiUtils {

  public static void submitMetric(URL url, Metric metric) throws Exception {
    Vector<Metric> metrics = new Vector<>();
    metrics.add(metric);
    submitMetrics(url, metrics);
  }

  public static void submitMetrics(URL url, List<Metric> metrics) throws Exception {
    ApiRequest request = FXRClientApi.createRequest("metrics", "create", url);
    JSONArray array = new JSONArray();

    for (Metric metric : metrics) {
      array.put(BeanUtils.beanToJSON(metric));
    }

    request.put("metrics", array);

    ApiResponse response = FXRClientApi.submit(request);

    // Checks the application code in the response body, not the HTTP status; a body without one
    // gives -1 and so also throws.
    if (response.getResponseCode() != ApiTypes.ServerResponseCode.Success.value) {
      throw new Exception("Api returned " + response.getResponseCode() + ": " + response.getResponseMessage());
    }
  }
}
