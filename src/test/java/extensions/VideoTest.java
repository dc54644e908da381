/*
 * The tests share one host with resumeDownload=true, so its log and cache accumulate across them;
 * each test therefore uses ids of its own. They cover the watch page's records, caching a played
 * video and playing it back from the cache, flv and caches named by playback id, keeping and
 * resuming a broken-off download, embedded players, and the cases in which nothing gets cached.
 */
package extensions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VideoTest {
	private static Host host;

	@BeforeAll
	static void start() throws Exception {
		host = new Host("-DresumeDownload=true");
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	@Test
	void watchPageRecordsPlaybackIdWithVideoIdAndTitle() throws Exception {
		host.video("watchpage01 \u30bf\u30a4\u30c8\u30eb.mp4", 1000);
		String page = host.text("http://www.youtube.com/watch?v=watchpage01");
		assertTrue(page.contains("<meta name=\"title\" content=\"\u30bf\u30a4\u30c8\u30eb\">"), page);
		// The greedy .* removes everything up to the last "id=", leaving the playback id.
		String id = host.playbackUrl("watchpage01").replaceFirst(".*id=", "");
		// cachedl records playback id, video id and title, joined by <>.
		assertTrue(host.manager("cachedl").contains(id + "<>watchpage01<>\u30bf\u30a4\u30c8\u30eb"));
		assertTrue(host.manager("log").contains("watch: watchpage01 / " + id + " / \u30bf\u30a4\u30c8\u30eb / f:18"));
	}

	@Test
	void playingCachesTheVideoThenPlaysItFromTheCache() throws Exception {
		byte[] video = host.video("playvideo01 Play Title.mp4", 300000);
		String url = host.playbackUrl("playvideo01");
		assertArrayEquals(video, host.get(url).body());
		// The file is awaited because it may still be incomplete when the response ends.
		Host.awaitFile(host.cache.resolve("playvideo01f18#Play Title.mp4"), video);
		String log = host.manager("log");
		assertTrue(log.contains("no youtube cache found: playvideo01f18#Play Title.mp4"), log);
		assertTrue(log.contains("youtube cache completed: playvideo01f18#Play Title.mp4"), log);

		Files.delete(host.videos.resolve("playvideo01 Play Title.mp4"));
		HttpResponse<byte[]> cached = host.get(url);
		assertArrayEquals(video, cached.body());
		assertEquals("video/mp4", cached.headers().firstValue("Content-Type").get());
		assertEquals("no-cache", cached.headers().firstValue("Cache-Control").get());
	}

	@Test
	void getVideoFlvAndCacheNamedByPlaybackId() throws Exception {
		byte[] flv = host.video("getvideo001.flv", 5000);
		String url = "http://www.youtube.com/get_video?video_id=getvideo001&ip=1&t=0";
		assertArrayEquals(flv, host.get(url).body());
		// An flv is cached under the bare id, with no format or title.
		Host.awaitFile(host.cache.resolve("getvideo001.flv"), flv);
		Files.delete(host.videos.resolve("getvideo001.flv"));
		assertEquals("video/x-flv", host.get(url).headers().firstValue("Content-Type").get());

		byte[] video = host.video("byidvideo01 By Id.mp4", 3000);
		String playback = host.playbackUrl("byidvideo01");
		// A cache written by hand and named by the playback id; afterwards a file under the
		// video-id name holds the same bytes.
		Files.write(host.cache.resolve(playback.replaceFirst(".*id=", "") + ".mp4"), video);
		Files.delete(host.videos.resolve("byidvideo01 By Id.mp4"));
		assertArrayEquals(video, host.get(playback).body());
		assertArrayEquals(video, Files.readAllBytes(host.cache.resolve("byidvideo01f18#By Id.mp4")));
	}

	@Test
	void brokenOffDownloadIsKeptThenResumed() throws Exception {
		byte[] video = host.video("resumevid01 Resume.mp4", 40 * 1024 * 1024);
		String url = host.playbackUrl("resumevid01");
		// Closing right after the first 100 KiB breaks off the 40 MiB transfer.
		host.startPlaying(url).close();
		Host.await(() -> host.manager("log").contains("youtube cache suspended: resumevid01f18#Resume.mp4"));
		byte[] kept = Files.readAllBytes(host.cache.resolve("tmp_resumevid01f18#Resume.mp4"));
		// The kept tmp_ file is a non-empty prefix of the video.
		assertTrue(kept.length > 0 && kept.length < video.length, "" + kept.length);
		assertArrayEquals(Arrays.copyOf(video, kept.length), kept);

		// The full request answers 200 with the whole video, and the log shows that the partial
		// download was found.
		HttpResponse<byte[]> resumed = host.get(url);
		assertEquals(200, resumed.statusCode());
		assertArrayEquals(video, resumed.body());
		Host.awaitFile(host.cache.resolve("resumevid01f18#Resume.mp4"), video);
		assertTrue(host.manager("log").contains("Partial youtube download found: resumevid01f18#Resume.mp4"));
	}

	@Test
	void embeddedPlayersRecordIdAndTitleAndPassOn() throws Exception {
		// Three player URL forms; the last has &hl=ja after the id.
		String[][] players = {
			{"embedvid_v1", "http://www.youtube.com/v/embedvid_v1"},
			{"embedvid_e1", "http://www.youtube.com/embed/embedvid_e1"},
			{"embedvid_n1", "http://www.youtube-nocookie.com/v/embedvid_n1&hl=ja"},
		};
		for (String[] player : players) {
			host.video(player[0] + " Embedded.mp4", 1000);
			// The player pages answer 404, yet cachedl records the id and title.
			assertEquals(404, host.get(player[1]).statusCode());
			assertTrue(host.manager("cachedl").contains("<>" + player[0] + "<>Embedded"), player[1]);
		}
	}

	@Test
	void refusesToCacheWithoutFreeSpaceOrWithoutVideo() throws Exception {
		host.video("refused0001 Refused.mp4", 1000);
		String missing = host.playbackUrl("refused0001").replaceFirst("id=.*", "id=6d697373696e67");
		assertEquals(404, host.get(missing).statusCode());
		try (var files = Files.list(host.cache)) {
			assertFalse(files.anyMatch(f -> f.toString().contains("6d697373696e67")));
		}

		// A second host that demands more free space than the disk offers; the video still reaches
		// the browser.
		try (Host full = new Host("-DneedFreeSpace=999999999")) {
			byte[] video = full.video("nospace0001 Full.mp4", 3000);
			assertArrayEquals(video, full.get(full.playbackUrl("nospace0001")).body());
			Host.await(() -> full.manager("log").contains("\u30d0\u30a4\u30c8\u306a\u306e\u3067\u30ad\u30e3\u30c3\u30b7\u30e5\u3057\u307e\u305b\u3093"));
			// list() gives null for a missing folder, so this also needs the cache folder to
			// exist, and empty.
			assertEquals(0, full.cache.toFile().list().length);
		}
	}
}
