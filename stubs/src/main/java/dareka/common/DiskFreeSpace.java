// Stand-in for the proxy host, which no registry serves: the free space of a disk.
package dareka.common;

import java.io.File;

public class DiskFreeSpace {
	/** The free bytes of the disk that holds the folder dir. */
	public static long get(File dir) {
		return dir.getUsableSpace();
	}
}
