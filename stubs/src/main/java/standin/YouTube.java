// Stand-in for YouTube, which can't be reached here. A small HTTP server that receives upstream requests
// as a proxy does (absolute URIs for any host) and answers from a folder of videos, each file named
// "<11-character video ID>.mp4" or ".flv", or "<video ID> <title>.mp4": the rest of the name is the title.
// A video's playback id is its ID's bytes in hex.
//   /watch?v=<vid>                       the watch page: title, fmt_list, fmt_url_map, encoded playback URL
//   /videoplayback?...&id=<id>           the video (any host), Range: bytes=N- answered 206
//   /get_video?video_id=<vid>&...        the same
//   anything else                        404
// Start: java -cp target/classes standin.YouTube <port> <folder of videos>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTube {
	private final File folder;

	private YouTube(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		YouTube youtube = new YouTube(new File(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
		server.createContext("/", youtube::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("YouTube stand-in on 127.0.0.1:" + server.getAddress().getPort() + " serving " + youtube.folder);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		File video = null;
		if (path.equals("/watch")) {
			video = find(parameter(query, "v"));
		} else if (path.endsWith("/videoplayback")) {
			video = find(parameter(query, "id"));
		} else if (path.endsWith("/get_video")) {
			video = find(parameter(query, "video_id"));
		}
		if (video == null) {
			exchange.sendResponseHeaders(404, -1);
		} else if (path.equals("/watch")) {
			byte[] page = watchPage(video).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
		} else {
			sendVideo(exchange, video);
		}
		exchange.close();
	}

	private static String parameter(String query, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
		return m.find() ? m.group(1) : null;
	}

	private static String playbackId(String vid) {
		StringBuilder sb = new StringBuilder();
		for (byte b : vid.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** The video whose ID or playback id is id. */
	private File find(String id) {
		File[] files = folder.listFiles();
		for (int i = 0; id != null && files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.length() > 11 && (name.endsWith(".mp4") || name.endsWith(".flv"))
					&& (name.substring(0, 11).equals(id) || playbackId(name.substring(0, 11)).equals(id))) {
				return files[i];
			}
		}
		return null;
	}

	private static String watchPage(File video) {
		String name = video.getName();
		String vid = name.substring(0, 11);
		String title = name.length() > 16 ? name.substring(12, name.length() - 4) : vid;
		int itag = name.endsWith(".flv") ? 5 : 18;
		String url = "http://v1.lscache1.c.youtube.com/videoplayback?sparams=ip&itag=" + itag + "&expire=0&id=" + playbackId(vid);
		return "<html><head>\n<meta name=\"title\" content=\"" + title + "\">\n"
			+ "<script>var config = {\"fmt_list\": \"" + itag + "\\/640x360\\/9\\/0\\/115\", \"fmt_url_map\": \""
			+ itag + "|" + url.replace("/", "\\/").replace("&", "\\u0026") + "\"};</script>\n</head><body>\n"
			+ "<embed flashvars=\"fmt_url_map=" + URLEncoder.encode(itag + "|" + url, StandardCharsets.UTF_8) + "\">\n"
			+ "</body></html>\n";
	}

	private static void sendVideo(HttpExchange exchange, File video) throws IOException {
		long total = video.length();
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.startsWith("bytes=");
		exchange.getResponseHeaders().set("Content-Type", video.getName().endsWith(".flv") ? "video/x-flv" : "video/mp4");
		if (partial) {
			start = Long.parseLong(range.substring(6, range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
		}
		exchange.sendResponseHeaders(partial ? 206 : 200, total - start);
		try (InputStream in = new FileInputStream(video); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(start);
			in.transferTo(out);
		}
	}
}
