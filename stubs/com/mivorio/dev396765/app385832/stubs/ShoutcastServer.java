package com.mivorio.dev396765.app385832.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: a small Shoutcast (v1) style server on this machine, in place of the stations' own
 * stream servers, which the first commit does not name. As with Shoutcast v1, one server is one
 * station on its own port: "/" is the station's live stream (endless silent MP3 at the station's
 * bitrate), "/7.html" its status page, computed from the server's own state, and any other
 * "/NAME" is the plain audio file NAME from the files folder, for download.
 * A station's stream URL is therefore "http://127.0.0.1:PORT/".
 */
public class ShoutcastServer implements HttpHandler {
	/** MPEG-1 Layer III bitrates (kbit/s) by their frame header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	/** Each song of the station plays this long. */
	static final long SONG_MILLIS = 180000;

	private final File files;
	private final int maxListeners;
	private final int bitrate;
	private final String[] songs;
	private final List<InetAddress> listeners = new ArrayList<InetAddress>();
	private int peakListeners;
	private long startTime;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * @param files folder of the plain audio files served for download
	 * @param bitrate kbit/s, one of the MP3 bitrates
	 * @param songs the titles the station plays in turn
	 */
	public ShoutcastServer(File files, int maxListeners, int bitrate, String... songs) {
		this.files = files;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songs = songs;
	}

	/**
	 * Starts serving on 127.0.0.1 at port (0: any free port).
	 * @return the station's stream URL, "http://127.0.0.1:PORT/"
	 */
	public synchronized String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this);
		startTime = System.currentTimeMillis();
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("/".equals(path)) {
				stream(exchange);
			} else if ("/7.html".equals(path)) {
				send(exchange, 200, "text/html", statusPage().getBytes("UTF-8"));
			} else {
				File file = new File(files, new File(path).getName());
				if (file.isFile()) {
					send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : "audio/mpeg", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes("UTF-8"));
				}
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The Shoutcast v1 status page:
	 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
	 * Unique listeners are the distinct addresses among those connected now.
	 */
	synchronized String statusPage() {
		return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
				+ new HashSet<InetAddress>(listeners).size() + "," + bitrate + "," + songTitle() + "</body></html>";
	}

	/** The song playing now: the songs take turns, SONG_MILLIS each, from the start. */
	String songTitle() {
		if (songs.length == 0)
			return "";
		return songs[(int) ((System.currentTimeMillis() - startTime) / SONG_MILLIS % songs.length)];
	}

	/**
	 * Sends silent MP3 frames (mono, 44.1 kHz, at the station's bitrate), one second's worth each
	 * second, until the listener leaves or the server stops. A full station answers 503.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (listeners.size() >= maxListeners) {
				send(exchange, 503, "text/html", "<html><body>Server Full</body></html>".getBytes("UTF-8"));
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			byte[] frame = new byte[144000 * bitrate / 44100];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			for (int i = 0; i < BITRATES.length; i++) {
				if (BITRATES[i] == bitrate)
					frame[2] = (byte) (i << 4);
			}
			frame[3] = (byte) 0xC0;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (!Thread.currentThread().isInterrupted()) {
				for (int i = 0; i < 38; i++)
					out.write(frame);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException e) {
			// the listener left
		} catch (InterruptedException e) {
			// the server stopped
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
