// Stand-in for the proxy host, which no registry serves: closes streams for the extension.
package dareka.common;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {
	/** Closes c (a null is fine); false where closing threw. */
	public static boolean close(Closeable c) {
		if (c == null) {
			return true;
		}
		try {
			c.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
