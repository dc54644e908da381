// Stand-in for the proxy host, which no registry serves: a response fetched from a URL. http: URLs go
// upstream with the request's method and header, through http.proxyHost/http.proxyPort where they are set;
// file: URLs are read from disk.
package dareka.processor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class URLResource extends Resource {
	private final URL url;
	private boolean followRedirects = false;
	private String proxyHost = null;
	private int proxyPort = 0;

	public URLResource(String url) throws IOException {
		this.url = new URL(url);
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	/** Goes through this host itself, on its listenPort. */
	public void setProxyMyself() {
		setProxy("127.0.0.1", Integer.getInteger("listenPort"));
	}

	protected InputStream open(HttpRequestHeader requestHeader, InputStream requestBody) throws IOException {
		URL url = this.url;
		if (url.getProtocol().equals("file")) {
			File file = new File(URI.create(url.toString()));
			return response("200 OK", file.length(), new FileInputStream(file));
		}
		String host = proxyHost != null ? proxyHost : System.getProperty("http.proxyHost", "");
		int port = proxyHost != null ? proxyPort : Integer.getInteger("http.proxyPort", 80);
		boolean direct = host.isEmpty();
		for (int redirects = 0; ; redirects++) {
			Socket socket = direct ? new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()) : new Socket(host, port);
			requestHeader.setMessageHeader("Host", url.getAuthority());
			requestHeader.setMessageHeader("Connection", "close");
			requestHeader.removeMessageHeader("Proxy-Connection");
			String header = requestHeader.toString();
			OutputStream up = socket.getOutputStream();
			up.write((requestHeader.getMethod() + " " + (direct ? url.getFile() : url) + " HTTP/1.0" + header.substring(header.indexOf("\r\n"))).getBytes(StandardCharsets.ISO_8859_1));
			if (requestBody != null) {
				up.write(requestBody.readNBytes(Integer.parseInt(requestHeader.getMessageHeader("Content-Length"))));
			}
			up.flush();

			InputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(64 * 1024);
			HttpResponseHeader response = new HttpResponseHeader(in);
			String redirect = response.getMessageHeader("Location");
			if (!followRedirects || redirect == null || response.getStatusCode() / 100 != 3 || redirects == 5) {
				in.reset();
				return in;
			}
			socket.close();
			url = new URL(url, redirect);
		}
	}
}
