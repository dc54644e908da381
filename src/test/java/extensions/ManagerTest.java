/*
 * Starts a fresh host for each test, seeds its cache folder with three complete caches (one in the
 * sub folder) and one tmp_ file, and checks what the manager pages answer about them. Cache names
 * read "<11-character id>f<format>#<title>.<extension>", as ajax_info confirms. The tests request
 * ajax after changing files and before the queries that depend on that change.
 */
package extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ManagerTest {
	private Host host;

	/** Complete caches, one in a sub folder, and a temporary one. */
	@BeforeEach
	void start() throws Exception {
		// template.html is a file in the host's folder that only the template test writes.
		host = new Host("-Dytc_TemplateFile2=template.html");
		Files.createDirectories(host.cache.resolve("sub"));
		// Distinct sizes (100, 200, 300, 400) tell the entries apart in the JSON answers.
		Files.write(host.cache.resolve("aaaaaaaaaaaf18#First.mp4"), new byte[100]);
		Files.write(host.cache.resolve("sub/bbbbbbbbbbbf18#Second.mp4"), new byte[200]);
		Files.write(host.cache.resolve("cccccccccccf5#Third.flv"), new byte[300]);
		// The tmp_ prefix marks a temporary cache; the pages count it apart from the three
		// complete ones.
		Files.write(host.cache.resolve("tmp_dddddddddddf18#Fourth.mp4"), new byte[400]);
	}

	@AfterEach
	void stop() throws Exception {
		host.close();
	}

	@Test
	void managerPagesShowTheTablesWithTheirLinksOrTheTemplate() throws Exception {
		String page = host.manager("");
		// One tmp cache and three complete ones, the sub folder's cache included.
		assertTrue(page.contains("YouTube tmp cache list/1<br>"), page);
		assertTrue(page.contains("YouTube cache list/3<br>"), page);
		// The column headers are matched by their escaped code points.
		assertTrue(page.contains("<th>folder</th><th>\u524a</th><th>\u79fb</th><th>\u97f3</th><th>\u4fdd</th><th>link</th>"), page);
		// The row for sub/Second: its folder cell, rm and mv links that call ytcutiljs with the
		// command and id, and relative audio and movie links.
		assertTrue(page.contains("<!--sub/Second-->sub<br></td><td><a href=\"javascript:void(0)\" onclick=\"ytcutiljs(this,'rm','bbbbbbbbbbb')\">\u524a</a></td>"
			+ "<td><a href=\"javascript:void(0)\" onclick=\"ytcutiljs(this,'mv','bbbbbbbbbbb')\">\u79fb</a></td>"
			+ "<td><a href=\"./bbbbbbbbbbb/audio\">\u97f3</a></td><td><a href=\"./bbbbbbbbbbb/movie\">\u4fdd</a></td>"), page);
		// The flv cache's audio cell is empty (<br>), while its movie link stays.
		assertTrue(page.contains("\u79fb</a></td><td><br></td><td><a href=\"./ccccccccccc/movie\">"), page);
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"/local/youtubecache/ytcjs.js\">"), page);
		assertTrue(host.text("http://www.nicovideo.jp/local/youtubecache/ytcjs.js").contains("function ytcutiljs(link, command, id)"));

		String template = "<!-- \u3088\u3046\u3064\u3079\u30ad\u30e3\u30c3\u30b7\u30e5 -->\n<html>\u4e00\u89a7</html>\n";
		// Written in MS932 only after the host has started, so ex/ has to read it when asked and
		// return the same text decoded.
		Files.write(host.dir.resolve("template.html"), template.getBytes(Charset.forName("MS932")));
		assertEquals(template, host.manager("ex/"));
	}

	@Test
	void textViews() throws Exception {
		assertTrue(host.manager("api").startsWith("api\n"));
		assertTrue(host.manager("log").contains("Log Start"));
		assertEquals("ok", host.manager("logclear"));
		// After logclear, "Log Start" is gone from the log page.
		assertFalse(host.manager("log").contains("Log Start"));
		host.manager("ajax");
		String idlist = host.manager("idlist");
		assertEquals(Files.readString(host.dir.resolve("list/youtubeIdList.txt")), idlist);
		for (String id : new String[] {"aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc"}) {
			// Newlines on both sides mean the id stands alone on its line.
			assertTrue(idlist.contains("\n" + id + "\n"), idlist);
		}
		// Without DOTALL, .* cannot cross a line break, so the answer must be the heading line
		// plus one further line with no trailing newline, holding the flv name.
		assertTrue(host.manager("flvlist").matches("# my cache\n.*cccccccccccf5\\.flv.*"));
		assertTrue(host.manager("cachedl").startsWith("{\n\n}\n{\n"));
	}

	@Test
	void jsonLists() throws Exception {
		String caches = host.manager("cachelist.json");
		// An entry reads id:[title, folder, size, ...]; caches at the top have the folder "".
		assertTrue(caches.contains("\"bbbbbbbbbbb\":[\"Second\", \"sub\", 200,"), caches);
		assertTrue(caches.contains("\"aaaaaaaaaaa\":[\"First\", \"\", 100,"), caches);
		// A tmp entry has a quoted flag here ("false"), then its size and -1;
		// downloadStatusWhileItRuns expects "true" in that place while a download runs.
		assertTrue(host.manager("templist.json").contains("\"ddddddddddd\":[\"Fourth\", \"\", \"false\",400,-1,"));
		assertEquals("[\"\", \"sub\"]\n", host.manager("dirlist.json"));
		String all = host.manager("flvlist.json");
		assertTrue(all.startsWith("{\n\"dirList\":[\"\", \"sub\"],\n\"tempList\":{\n\"ddddddddddd\""), all);
		assertTrue(all.contains("\"cacheList\":{\n"), all);
		String ajax = host.manager("ajax");
		// ajax answers JavaScript-style assignments, beginning with the version and the folder
		// list.
		assertTrue(ajax.startsWith("version = \"YouTubeCacheExtension v04e\";\ndirList = [\"\", \"sub\"]\n"), ajax);
		assertTrue(ajax.contains("forLocalFlv = \""), ajax);
	}

	@Test
	void cacheOperationsAndTheirNG() throws Exception {
		host.manager("ajax");
		// The fields are OK, folder ("" at the top, "tmp" for a temporary cache), extension, size,
		// 0 or -1 (as for the tmp cache), format and title.
		assertEquals("OK,,.mp4,100,0,18,First\n", host.manager("ajax_info?aaaaaaaaaaa"));
		assertEquals("OK,tmp,.mp4,400,-1,18,Fourth\n", host.manager("ajax_info?ddddddddddd"));
		// A tmp cache with no running download has no status.
		assertEquals("NG noDownload.", host.manager("ajax_status?ddddddddddd"));

		// The %20 arrives as a space, and the file is renamed to the new title.
		assertEquals("OK aaaaaaaaaaaf18#New Name\n", host.manager("ajax_title?aaaaaaaaaaa&New%20Name"));
		host.video("aaaaaaaaaaa From Page.mp4", 10);
		host.manager("ajax");
		assertEquals("OK aaaaaaaaaaaf18#From Page\n", host.manager("ajax_title?aaaaaaaaaaa"));
		assertTrue(Files.exists(host.cache.resolve("aaaaaaaaaaaf18#From Page.mp4")));

		assertEquals("OK\n", host.manager("ajax_move?ccccccccccc&sub"));
		assertTrue(Files.exists(host.cache.resolve("sub/cccccccccccf5#Third.flv")));
		host.manager("ajax");
		// topmove with an empty folder is refused, while move with an empty folder returns the
		// cache to the top.
		assertEquals("NG\n", host.manager("ajax_topmove?ccccccccccc&"));
		assertEquals("OK\n", host.manager("ajax_move?ccccccccccc&"));
		assertTrue(Files.exists(host.cache.resolve("cccccccccccf5#Third.flv")));
		host.manager("ajax");
		assertEquals("OK\n", host.manager("ajax_topmove?ccccccccccc&sub"));
		host.manager("ajax");
		assertEquals("OK\n", host.manager("ajax_rm?bbbbbbbbbbb"));
		assertFalse(Files.exists(host.cache.resolve("sub/bbbbbbbbbbbf18#Second.mp4")));

		// NG answers for an unknown id, an unknown folder, and a move without the & folder part.
		for (String ng : new String[] {"ajax_info?zzzzzzzzzzz", "ajax_status?zzzzzzzzzzz", "ajax_rm?zzzzzzzzzzz",
				"ajax_title?zzzzzzzzzzz", "ajax_move?zzzzzzzzzzz&sub", "ajax_move?ccccccccccc&nosuch", "ajax_move?ccccccccccc"}) {
			assertTrue(host.manager(ng).startsWith("NG"), ng);
		}
	}

	@Test
	void downloadStatusWhileItRuns() throws Exception {
		// 40 MiB keeps the download running while the test polls; startPlaying reads 100 KiB and
		// holds the transfer open until the try ends.
		host.video("statusvid01 Status.mp4", 40 * 1024 * 1024);
		try (Socket playing = host.startPlaying(host.playbackUrl("statusvid01"))) {
			// While running, the tmp entry's flag reads "true" and the status is a percentage with
			// one decimal place, such as "12.5%".
			Host.await(() -> host.manager("ajax").contains("\"statusvid01\":[\"Status\", \"\", \"true\"")
				&& host.manager("ajax_status?statusvid01").matches("\\d+\\.\\d%"));
		}
	}

	@Test
	void prefetchDownloadsThroughTheHost() throws Exception {
		byte[] video = host.video("prefetch001 Prefetched.mp4", 200000);
		assertEquals("OK\n", host.manager("yfetch?id=prefetch001"));
		Path cached = host.cache.resolve("prefetch001f18#Prefetched.mp4");
		Host.awaitFile(cached, video);
		assertEquals("NG\n", host.manager("yfetch?id=nosuchvideo"));
	}
}
