/*
 * Serves a folder over HTTP with one handler for every path. The request path is made canonical
 * under the root, and it must lie strictly inside the root, so ".." paths and the root itself get
 * 404. Each request runs on a cached thread pool, and stop() shuts the server down before
 * interrupting those threads.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the two download servers the app names: the translation server (Util.serverRoot,
 * https://downloads.example/data/: biblelist.txt and the .lfa files it lists) and the audio server
 * (UpdateAudioBibleData, http://www.audiobible.example/data/: kornkrv_hs.lfa and
 * mp3/kornkrv_hs/BB_C.mp3).
 *
 * It serves the files of one folder over plain HTTP on the loopback address, each with its
 * Content-Length, and answers 404 for anything else. The app is pointed at it with the system
 * properties lifovebible.serverRoot and lifovebible.audioServerRoot, e.g. http://127.0.0.1:8080/.
 *
 * Run: java stubs/StubServer.java FOLDER PORT
 */
public class StubServer {

	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();

	private StubServer(File folder, int port) throws IOException {
		File root = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// 0 would mean a chunked body; -1 sends Content-Length: 0
				exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		// The app reads only the headers of some answers, so one blocked answer must not stop the rest.
		server.setExecutor(threads);
		server.start();
	}

	/** Serves folder on 127.0.0.1:port; port 0 takes a free one (see getPort). */
	public static StubServer start(File folder, int port) throws IOException {
		return new StubServer(folder, port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/ */
	public String getRoot() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at " + stub.getRoot());
	}
}
