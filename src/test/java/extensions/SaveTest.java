/*
 * The tests share one host started with useDownloadCacheName=true, into which a real mp4 (a
 * one-second test picture with a sine tone, made by ffmpeg) has been cached by playing it once.
 * They check that movie and audio redirect to downloads of the cached file, and which requests get
 * an NG answer instead. ffmpeg and ffprobe must be on the test JVM's PATH.
 */
package extensions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SaveTest {
	private static Host host;
	private static byte[] video;

	/** An mp4 with a video and an audio track, cached through the host. */
	@BeforeAll
	static void start() throws Exception {
		host = new Host("-DuseDownloadCacheName=true");
		Path mp4 = host.videos.resolve("savevideo01 Save Title.mp4");
		// Requires ffmpeg to exit with 0, so a failed encode stops the whole class.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
			"-f", "lavfi", "-i", "sine=duration=1", "-shortest", mp4.toString()).inheritIO().start().waitFor());
		video = Files.readAllBytes(mp4);
		// Requesting the playback URL is what makes the host cache it; the body is discarded.
		host.get(host.playbackUrl("savevideo01"));
		Host.awaitFile(host.cache.resolve("savevideo01f18#Save Title.mp4"), video);
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	private static String redirect(String path) throws Exception {
		// The client's default redirect policy does not follow redirects, so the Location header
		// can be read; without that header, get throws NoSuchElementException.
		return host.get(Host.MANAGER + path).headers().firstValue("Location").get();
	}

	@Test
	void savesTheMovieAndItsAudio() throws Exception {
		assertEquals(Host.MANAGER + "savevideo01.mp4", redirect("savevideo01/movie"));
		HttpResponse<byte[]> movie = host.get(Host.MANAGER + "savevideo01.mp4");
		assertEquals("video/mp4", movie.headers().firstValue("Content-Type").get());
		assertArrayEquals(video, movie.body());

		assertEquals(Host.MANAGER + "savevideo01.m4a", redirect("savevideo01/audio"));
		// The download carries a Content-Disposition that names the file after the cache's title.
		HttpResponse<byte[]> audio = host.get(Host.MANAGER + "savevideo01.m4a", "User-Agent", "Mozilla/5.0 Firefox/115.0");
		assertEquals("audio/m4a", audio.headers().firstValue("Content-Type").get());
		assertEquals("attachment; filename=\"Save Title.m4a\"", audio.headers().firstValue("Content-Disposition").get());
		Path m4a = host.dir.resolve("audio.m4a");
		Files.write(m4a, audio.body());
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", m4a.toString()).start();
		// ffprobe prints one codec_type line per stream, so "audio\n" means a single stream, and
		// it is audio.
		assertEquals("audio\n", new String(probe.getInputStream().readAllBytes()));
	}

	@Test
	void notAnswersForWhatCantBeSaved() throws Exception {
		// A cache named by the id alone, with no format or title.
		Files.write(host.cache.resolve("flvsave0001.flv"), new byte[10]);
		host.manager("ajax");
		assertEquals("NG noCache.", host.manager("nocache0001/movie"));
		assertEquals("NG noCache.", host.manager("nocache0001/audio"));
		assertEquals("NG noCache.", host.manager("nocache0001.m4a"));
		// A cache is served only under its own extension: an mp4 cache cannot be had as .flv, nor
		// an flv cache as .m4a.
		assertEquals("NG extension error.", host.manager("savevideo01.flv"));
		assertEquals("NG extension error.", host.manager("flvsave0001.m4a"));
		// The audio of an flv cache redirects to .mp3, and that URL answers "NG flv.".
		assertEquals(Host.MANAGER + "flvsave0001.mp3", redirect("flvsave0001/audio"));
		assertEquals("NG flv.", host.manager("flvsave0001.mp3"));
	}
}
