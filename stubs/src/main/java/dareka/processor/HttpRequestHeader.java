// Stand-in for the proxy host, which no registry serves: a request as a proxy receives it (absolute URI).
package dareka.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HttpRequestHeader extends HttpHeader {
	/** Reads the request header from the browser's stream. */
	public HttpRequestHeader(InputStream in) throws IOException {
		super(in);
	}

	/** Made from a request's text, such as "GET url HTTP/1.0\r\n\r\n". */
	public HttpRequestHeader(String text) throws IOException {
		this(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	public String getMethod() {
		return startLine.split(" ")[0];
	}

	public String getURI() {
		return startLine.split(" ")[1];
	}

	public void setURI(String uri) {
		String[] part = startLine.split(" ");
		startLine = part[0] + " " + uri + " " + part[2];
	}
}
