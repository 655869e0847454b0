/*
 * Stand-in SHOUTcast v1 server, for trying the live-stream entry of Audio196478 on this machine:
 * no radio server can be had here. Standard library only. It streams an audio file over and over
 * to each listener at /stream, and its status page /7.html reports the listeners it really counts:
 * current, status, peak, max, unique (by address), bitrate in kbps, song title.
 *
 *   java stubs/ShoutcastServer.java <audio file> [port, default 8000]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShoutcastServer {
	static final int MAX_LISTENERS = 32;

	private final byte[] audio;
	private final String title;
	private final int bitrate;
	private final AtomicInteger current = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	private final Set<String> unique = new HashSet<>();

	ShoutcastServer(File file) throws IOException {
		audio = Files.readAllBytes(file.toPath());
		title = file.getName().replaceAll("\\.[^.]*$", "");
		// A WAV header's byte rate at offset 28; other files are taken as 128 kbps.
		bitrate = file.getName().endsWith(".wav") && audio.length > 32
				? ((audio[28] & 0xff) | (audio[29] & 0xff) << 8 | (audio[30] & 0xff) << 16) * 8 / 1000 : 128;
	}

	public static void main(String[] args) throws IOException {
		ShoutcastServer station = new ShoutcastServer(new File(args[0]));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/7.html", station::status);
		server.createContext("/", station::stream);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Streaming " + args[0] + " at http://localhost:" + port + "/stream");
	}

	private void status(HttpExchange exchange) throws IOException {
		int listeners;
		synchronized (unique) {
			listeners = unique.size();
		}
		// The second field, stream status, is fixed at 1 here, while a real SHOUTcast v1 server
		// reports 0 when no source is connected.
		String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current.get() + ",1,"
				+ peak.get() + "," + MAX_LISTENERS + "," + listeners + "," + bitrate + "," + title + "</body></html>";
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		if (current.get() >= MAX_LISTENERS) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		peak.accumulateAndGet(current.incrementAndGet(), Math::max);
		synchronized (unique) {
			unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", audio.length > 3 && audio[0] == 'R' ? "audio/wav" : "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", title);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		// The Icy-MetaData request header is ignored and no icy-metaint is sent, so players get no
		// in-stream title updates, unlike a real SHOUTcast server, which interleaves metadata when
		// asked.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// At the stream's own pace: one second of audio a second.
			int chunk = Math.max(bitrate * 1000 / 8, 1024);
			while (true) {
				for (int offset = 0; offset < audio.length; offset += chunk) {
					out.write(audio, offset, Math.min(chunk, audio.length - offset));
					out.flush();
					Thread.sleep(1000);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			current.decrementAndGet();
		}
	}
}
