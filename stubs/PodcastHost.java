/*
 * Stand-in podcast host, for trying the app's podcast screen (Audio196481) on this machine: no
 * real podcast server can be had here. Standard library only. It builds an RSS feed from the
 * audio files in the folder it is given, at /feed.xml, and serves the files themselves.
 *
 *   java stubs/PodcastHost.java <folder> [port, default 8765]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PodcastHost {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(exchange, folder, port));
		server.start();
		System.out.println("Podcast feed at http://localhost:" + port + "/feed.xml from " + folder);
	}

	private static void serve(HttpExchange exchange, File folder, int port) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		if (path.equals("/feed.xml")) {
			body = feed(folder, port).getBytes(StandardCharsets.UTF_8);
			type = "application/rss+xml";
		} else {
			File file = new File(folder, path.substring(1));
			if (path.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
			type = mimeType(file.getName());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String mimeType(String name) {
		return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/wav";
	}

	/**
	 * One episode for each audio file, in name order.
	 */
	static String feed(File folder, int port) {
		File[] files = folder.listFiles((dir, name) -> name.matches(".*\\.(mp3|ogg|wav)"));
		Arrays.sort(files);
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"><channel><title>" + escape(folder.getName()) + "</title>\n");
		for (File file : files) {
			String name = file.getName();
			rss.append("<item><title>").append(escape(name.replaceAll("\\.[^.]*$", "")))
					.append("</title><description>").append(file.length()).append(" bytes</description>")
					.append("<enclosure url=\"http://localhost:").append(port).append('/').append(escape(name))
					.append("\" length=\"").append(file.length()).append("\" type=\"").append(mimeType(name))
					.append("\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
