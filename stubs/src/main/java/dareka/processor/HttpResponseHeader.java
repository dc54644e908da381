// Stand-in for the proxy host, which no registry serves: the status line and fields of a response.
package dareka.processor;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponseHeader extends HttpHeader {
	/** Reads the header from a stream standing at a response; the body stays in the stream. */
	public HttpResponseHeader(InputStream in) throws IOException {
		super(in);
	}

	public int getStatusCode() {
		return Integer.parseInt(startLine.split(" ")[1]);
	}

	public void setStatusCode(int code, String reason) {
		startLine = startLine.split(" ")[0] + " " + code + " " + reason;
	}

	/** The Content-Length, -1 when absent. */
	public long getContentLength() {
		String length = getMessageHeader("Content-Length");
		return length == null ? -1 : Long.parseLong(length);
	}

	public void setContentLength(long length) {
		setMessageHeader("Content-Length", Long.toString(length));
	}
}
