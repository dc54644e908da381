// Stand-in for the proxy host, which no registry serves: a response made from a text (UTF-8).
package dareka.processor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringResource extends Resource {
	private final String status;
	private final byte[] body;

	public StringResource(String body) {
		this("200 OK", body);
	}

	private StringResource(String status, String body) {
		this.status = status;
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	public static StringResource getNotFound() {
		return new StringResource("404 Not Found", "Not Found");
	}

	public static StringResource getRedirect(String url) {
		StringResource r = new StringResource("302 Found", "");
		r.setResponseHeader("Location", url);
		return r;
	}

	public void addNoCacheResponseHeaders() {
		setResponseHeader("Cache-Control", "no-cache");
		setResponseHeader("Pragma", "no-cache");
	}

	protected InputStream open(HttpRequestHeader requestHeader, InputStream requestBody) {
		return response(status, body.length, new ByteArrayInputStream(body));
	}
}
