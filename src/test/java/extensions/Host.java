package extensions;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The YouTube stand-in and the host with the extension, each started as the README starts them, in a
 * folder of their own; a browser that uses the host as its proxy.
 */
class Host implements AutoCloseable {
	/**
	 * Prefix of the extension's manager pages; manager(path) appends path to it, and requests to
	 * it go through the host like any other.
	 */
	static final String MANAGER = "http://www.nicovideo.jp/cache_youtube/";

	/**
	 * The temporary folder, which is the working directory of both processes and holds their logs,
	 * config and local files.
	 */
	final Path dir;
	final Path videos;
	/**
	 * Only resolved here, not created; ManagerTest creates it before writing caches into it.
	 */
	final Path cache;
	private final int port;
	/**
	 * Both started processes, in start order; close stops each one.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	/**
	 * Forced to HTTP/1.1 rather than the client's default HTTP/2, and it sends every request to
	 * the host on port.
	 */
	private final HttpClient browser;

	/** options: -D settings of the host. */
	Host(String... options) throws Exception {
		dir = Files.createTempDirectory("ytc");
		videos = Files.createDirectories(dir.resolve("videos"));
		cache = dir.resolve("cache_youtube");
		// Relative paths resolve against the test JVM's working directory; the host reads
		// config.properties from its own working directory, dir.
		Files.copy(Path.of("config.properties"), dir.resolve("config.properties"));
		Files.createDirectories(dir.resolve("local/youtubecache"));
		// ExtensionManager serves URIs under the local prefix from the local folder of its working
		// directory, so the manager page's script needs this copy.
		Files.copy(Path.of("local/youtubecache/ytcjs.js"), dir.resolve("local/youtubecache/ytcjs.js"));
		int youtube = freePort();
		port = freePort();
		start("youtube.log", "standin.YouTube", "" + youtube, videos.toString());
		// Options are added after these settings but before the main class, so they still reach
		// the host as JVM settings.
		List<String> args = new ArrayList<String>(List.of("-DlistenPort=" + port, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + youtube));
		args.addAll(List.of(options));
		// Main creates the extension from the class named in its first argument.
		args.addAll(List.of("dareka.Main", "extensions.YouTubeCacheExtension"));
		start("host.log", args.toArray(new String[0]));
		browser = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)))
			.version(HttpClient.Version.HTTP_1_1).build();
		// Connection errors while the host is still starting count as "not yet" in await, which
		// gives up after 20 seconds.
		await(() -> get(MANAGER + "api").statusCode() == 200);
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed before the child binds that
	 * port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs a JVM from the same java.home on target/classes, in dir, with stderr merged into the
	 * named log file.
	 */
	private void start(String log, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", Path.of("target/classes").toAbsolutePath().toString()));
		command.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve(log).toFile());
		// Puts stubs/bin in front of PATH, so commands the child runs are looked up there first.
		pb.environment().put("PATH", Path.of("stubs/bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		processes.add(pb.start());
	}

	/**
	 * headers are name, value pairs in turn; the response is returned whatever its status, so a
	 * 404 does not throw.
	 */
	HttpResponse<byte[]> get(String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	String text(String url) throws Exception {
		return new String(get(url).body(), StandardCharsets.UTF_8);
	}

	String manager(String path) throws Exception {
		return text(MANAGER + path);
	}

	/** A video of the YouTube stand-in, of random bytes. */
	byte[] video(String name, int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding with size means equal sizes give equal bytes; tests name the file "<id>
		// <title>.<ext>", such as "playvideo01 Play Title.mp4".
		new Random(size).nextBytes(content);
		Files.write(videos.resolve(name), content);
		return content;
	}

	/** The playback URL of the watch page, read as the browser reads it. */
	String playbackUrl(String vid) throws Exception {
		// Takes the text after the digits and the pipe of fmt_url_map up to the closing quote; a
		// page without that field makes group throw IllegalStateException.
		Matcher m = Pattern.compile("\"fmt_url_map\": \"\\d+\\|([^\"]+)\"").matcher(text("http://www.youtube.com/watch?v=" + vid));
		m.find();
		return m.group(1).replace("\\/", "/").replace("\\u0026", "&");
	}

	/** A browser that starts playing url and stops reading after some bytes; closing it breaks off. */
	Socket startPlaying(String url) throws Exception {
		// A raw socket, because the client reads whole bodies; the request line carries the
		// absolute URL, as a browser sends it to a proxy.
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: v1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		// Blocks until 100 KiB (102400 bytes) have arrived or the stream ends, then leaves the
		// rest unread with the socket still open.
		in.readNBytes(100 * 1024);
		return socket;
	}

	/**
	 * Calls condition right away and then every 100 ms; an exception counts as false; after 20
	 * seconds it fails with AssertionError.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
		}
		throw new AssertionError("timed out");
	}

	/** Waits until file holds content. */
	static void awaitFile(Path file, byte[] content) throws Exception {
		// A missing file throws NoSuchFileException and a partly written one differs, so both just
		// keep the wait going.
		await(() -> Arrays.equals(Files.readAllBytes(file), content));
	}

	public void close() throws Exception {
		for (Process p : processes) {
			p.destroy();
			// Waiting for each process to exit means no process is still writing into dir while it
			// is deleted.
			p.waitFor();
		}
		try (var files = Files.walk(dir)) {
			// Reverse order puts each path ahead of its parent, so files and subfolders are
			// deleted before the folders that hold them.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
