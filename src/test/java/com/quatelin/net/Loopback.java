package com.quatelin.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test server on 127.0.0.1 (a free port), answering each request through the given handler.
 */
public class Loopback implements AutoCloseable {
	public final HttpServer server;

	public Loopback(HttpHandler handler) throws IOException {
		this(HttpServer.create(), handler);
	}

	public Loopback(HttpServer server, HttpHandler handler) throws IOException {
		this.server = server;
		// Port 0 takes a free port; backlog 0 leaves the system default.
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A single "/" context sends every path to the handler.
		server.createContext("/", handler);
		server.start();
	}

	public URL url(String path) throws Exception {
		String scheme = server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
		return new URL(scheme + "://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		// Closes the stream once drained.
		in.close();
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		// -1 means no body; 0 would announce a chunked body of unknown length.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Override
	public void close() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
