/*
 * Starts a host without options and checks the api listing, the id list file written at start, and
 * the version in host.log.
 */
package extensions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startedHostAnswersTheApiListAndWritesTheIdList() throws Exception {
		try (Host host = new Host()) {
			String api = host.manager("api");
			assertTrue(api.startsWith("api\n*******************\n/log\n"), api);
			assertTrue(api.contains("/yfetch?id=<id>\n"), api);
			assertTrue(Files.readString(host.dir.resolve("list/youtubeIdList.txt")).startsWith("#start\n"));
			// Main logs the extension's version through Logger, which prints to standard output,
			// and Host redirects that output into host.log.
			assertTrue(Files.readString(host.dir.resolve("host.log")).contains("YouTubeCacheExtension v04e"));
		}
	}
}
