/*
 * Stand-in for the threat database's update server, updates.example, which can't be reached
 * here. It serves the files of a folder over HTTP on 127.0.0.1 (port 80 unless another is
 * given). The hosts file beside this folder, given to Java as -Djdk.net.hosts.file, sends the
 * engine's update URL to it. For tests and trying the update out only: nothing here goes into
 * the app.
 *
 * Run: java stubs/update-server/src/updateserver/UpdateServer.java <folder> [port]
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		final String root = folder.getCanonicalPath();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (file.getPath().startsWith(root + File.separator) && file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("Serving " + args[0] + " on 127.0.0.1");
	}
}
