// Stand-in for the proxy host, which no registry serves: the start line and fields of an HTTP message.
package dareka.processor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class HttpHeader {
	protected String startLine;
	private final Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/** Reads the header from in, up to the empty line and no further. */
	protected HttpHeader(InputStream in) throws IOException {
		startLine = readLine(in);
		for (String line; !(line = readLine(in)).isEmpty(); ) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c == -1) {
				throw new EOFException("header ended early: " + sb);
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	public String getMessageHeader(String name) {
		return fields.get(name);
	}

	/** Sets the field; a null value removes it. */
	public void setMessageHeader(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public void removeMessageHeader(String name) {
		fields.remove(name);
	}

	/** The header as it is sent, ending with the empty line. */
	public String toString() {
		StringBuilder sb = new StringBuilder(startLine).append("\r\n");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}
}
