// Stand-in for the proxy host, which no registry serves: sends a file, then deletes it.
package dareka.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TemporaryFileResource extends URLResource {
	private final File file;

	public TemporaryFileResource(File file) throws IOException {
		super(file.toURI().toString());
		this.file = file;
	}

	public boolean transferTo(Socket browser, OutputStream out, HttpRequestHeader requestHeader, InputStream requestBody) throws IOException {
		try {
			return super.transferTo(browser, out, requestHeader, requestBody);
		} finally {
			file.delete();
		}
	}
}
