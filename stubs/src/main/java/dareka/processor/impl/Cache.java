// Stand-in for the proxy host, which no registry serves: the host's own cache folder.
package dareka.processor.impl;

import java.io.File;

public class Cache {
	private static final File CACHE_DIR = new File("cache");

	/** The host's cache folder, created by the host's start. */
	public static File getCacheDir() {
		return CACHE_DIR;
	}
}
