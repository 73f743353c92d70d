package com.quatelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatelin.metrics.Metric;
import com.quatelin.net.Loopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Runs the clients against a local Loopback server that is rebuilt before each test.
 */
public class ApiTest {
	private Loopback server;
	private String stored;

	/**
	 * Answers "scan/report" requests with their threat count and stores the metrics of other
	 * requests, refusing an empty list. A DELETE gets 204.
	 */
	@Before
	public void start() throws Exception {
		server = new Loopback(ex -> {
			// DELETE is answered before the body is read, so that test checks only the HTTP
			// status.
			if (ex.getRequestMethod().equals("DELETE")) {
				Loopback.reply(ex, 204, new byte[0]);
				return;
			}
			String text = Loopback.read(ex.getRequestBody());
			JSONObject reply = new JSONObject();
			try {
				JSONObject body = new JSONObject(text);
				JSONObject request = body.getJSONObject("request");
				String action = request.getString("action") + "/" + request.getString("subAction");
				if (action.equals("scan/report")) {
					// The method is echoed back so the test can tell POST from PUT.
					reply.put("code", 200).put("message", ex.getRequestMethod() + " threats=" + body.getInt("threats"));
				} else {
					JSONArray metrics = body.getJSONArray("metrics");
					StringBuilder names = new StringBuilder();
					for (int i = 0; i < metrics.length(); i++) {
						names.append(metrics.getJSONObject(i).getString("name")).append('=').append(metrics.getJSONObject(i).get("value")).append(' ');
					}
					stored = names.toString().trim();
					// A refusal travels as code 600 inside an HTTP 200 reply; ApiUtils must read
					// the JSON code, not the status.
					reply.put("code", metrics.length() > 0 ? 200 : 600).put("message", metrics.length() > 0 ? "stored" : "no metrics");
				}
				Loopback.reply(ex, 200, new JSONObject().put("response", reply).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Any unreadable or incomplete body gets a bare 500.
				Loopback.reply(ex, 500, new byte[0]);
			}
		});
	}

	@After
	public void stop() {
		// Frees the server so the next test can start its own.
		server.close();
	}

	@Test
	public void fxrClientApiPostsTheRequestAndReadsTheResponse() throws Exception {
		FXRClientApi.setConnectionURL(server.url("/api"));
		ApiRequest request = FXRClientApi.createRequest("scan", "report");
		request.put("threats", 3);
		ApiResponse response = FXRClientApi.submit(request);
		// The first code is the HTTP status; the second is the code inside the JSON response.
		assertEquals(200, response.getServerResponseCode());
		assertEquals(200, response.getResponseCode());
		assertEquals("POST threats=3", response.getResponseMessage());
		ApiResponse copy = new ApiResponse();
		copy.populateFrom(response);
		assertEquals("POST threats=3", copy.getResponseMessage());
		request.setType(ApiRequest.RequestType.PUT);
		assertEquals("PUT threats=3", FXRClientApi.submit(request).getResponseMessage());
		request.setType(ApiRequest.RequestType.DELETE);
		assertEquals(204, FXRClientApi.submit(request).getServerResponseCode());
	}

	@Test
	public void apiUtilsSubmitsMetricsAndThrowsWhenTheServerRefuses() throws Exception {
		ApiUtils.submitMetrics(server.url("/api"), Arrays.asList(new Metric("scans", 4), new Metric("threats", 1)));
		assertEquals("scans=4 threats=1", stored);
		try {
			ApiUtils.submitMetrics(server.url("/api"), Collections.<Metric>emptyList());
			fail("refusal ignored");
		} catch (Exception e) {
			// The refusal message has the form "Api returned <code>: <message>".
			assertEquals("Api returned 600: no metrics", e.getMessage());
		}
	}
}
