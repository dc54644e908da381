// Stand-in for the proxy host, which no registry serves: a response that is sent to the browser, with
// its status line and header, while the TransferListeners follow it.
package dareka.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Resource {
	public enum Type { URL }

	private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	private final List<TransferListener> listeners = new ArrayList<TransferListener>();
	private String headerEncode = "ISO-8859-1";

	public static Resource get(Type type, String url) throws IOException {
		return new URLResource(url);
	}

	/** Sets a field of what the browser receives, over what the source sent. */
	public void setResponseHeader(String name, String value) {
		responseHeaders.put(name, value);
	}

	public void addTransferListener(TransferListener listener) {
		listeners.add(listener);
	}

	/** The charset in which the header values are written. */
	public void setHeaderEncode(String charset) {
		headerEncode = charset;
	}

	/** A stream standing at the whole response: status line, header, body. */
	protected abstract InputStream open(HttpRequestHeader requestHeader, InputStream requestBody) throws IOException;

	protected static InputStream response(String status, long length, InputStream body) {
		String header = "HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\n\r\n";
		return new SequenceInputStream(new ByteArrayInputStream(header.getBytes(StandardCharsets.ISO_8859_1)), body);
	}

	/**
	 * Sends the response to out; requestBody, where not null, is the request's body for upstream.
	 * Answers whether the whole body went out.
	 */
	public boolean transferTo(Socket browser, OutputStream out, HttpRequestHeader requestHeader, InputStream requestBody) throws IOException {
		InputStream in = open(requestHeader, requestBody);
		try {
			HttpResponseHeader header = new HttpResponseHeader(in);
			long rest = header.getContentLength();
			for (TransferListener l : listeners) {
				l.onResponseHeader(header);
			}
			for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
				header.setMessageHeader(e.getKey(), e.getValue());
			}
			boolean completed = false;
			try {
				out.write(header.toString().getBytes(headerEncode));
				for (TransferListener l : listeners) {
					l.onTransferBegin(out);
				}
				byte[] buf = new byte[32 * 1024];
				for (int len; rest != 0 && (len = in.read(buf, 0, (int) (rest < 0 ? buf.length : Math.min(rest, buf.length)))) != -1; ) {
					out.write(buf, 0, len);
					for (TransferListener l : listeners) {
						l.onTransferring(buf, len);
					}
					if (rest > 0) {
						rest -= len;
					}
				}
				out.flush();
				completed = rest <= 0;
			} catch (IOException e) {
				// the browser or upstream broke off
			}
			for (TransferListener l : listeners) {
				l.onTransferEnd(completed);
			}
			return completed;
		} finally {
			in.close();
		}
	}
}
