// Stand-in for the proxy host, which no registry serves: holds what the extensions registered and answers
// a browser's request through it.
package dareka.extensions;

import dareka.common.Logger;
import dareka.processor.HttpRequestHeader;
import dareka.processor.HttpResponseHeader;
import dareka.processor.Processor;
import dareka.processor.Resource;
import dareka.processor.StringResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class ExtensionManager {
	private static final String LOCAL = "http://www.nicovideo.jp/local/";

	private final List<Processor> processors = new ArrayList<Processor>();
	private final List<Rewriter> rewriters = new ArrayList<Rewriter>();

	public void registerProcessor(Processor processor) {
		processors.add(processor);
	}

	public void registerRewriter(Rewriter rewriter) {
		rewriters.add(rewriter);
	}

	/**
	 * Answers one request of the browser: the files of local/, a Processor that supports its method and URI,
	 * or upstream; a Rewriter whose pattern finds in the URI rewrites the body.
	 */
	public void serve(Socket browser) {
		String uri = null;
		try (Socket socket = browser) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			HttpRequestHeader request = new HttpRequestHeader(in);
			uri = request.getURI();
			Rewriter rewriter = null;
			Matcher match = null;
			for (Rewriter r : rewriters) {
				Matcher m = r.getRewriterSupportedURLAsPattern().matcher(uri);
				if (m.find()) {
					rewriter = r;
					match = m;
					break;
				}
			}

			Resource resource = null;
			if (uri.startsWith(LOCAL)) {
				File file = new File("local", uri.substring(LOCAL.length()));
				resource = file.isFile() ? Resource.get(Resource.Type.URL, file.toURI().toString()) : StringResource.getNotFound();
			}
			for (int i = 0; resource == null && i < processors.size(); i++) {
				Processor p = processors.get(i);
				if (Arrays.asList(p.getSupportedMethods()).contains(request.getMethod())
						&& p.getSupportedURLAsPattern().matcher(uri).find()) {
					resource = p.onRequest(request, socket);
				}
			}
			if (resource == null) {
				resource = Resource.get(Resource.Type.URL, uri);
			}

			InputStream body = request.getMessageHeader("Content-Length") != null ? in : null;
			if (rewriter == null) {
				resource.transferTo(socket, out, request, body);
				return;
			}
			request.removeMessageHeader("Accept-Encoding");
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			resource.transferTo(socket, whole, request, body);
			InputStream bin = new ByteArrayInputStream(whole.toByteArray());
			HttpResponseHeader response = new HttpResponseHeader(bin);
			String content = new String(bin.readAllBytes(), StandardCharsets.UTF_8);
			byte[] text = rewriter.onMatch(match, response, content).getBytes(StandardCharsets.UTF_8);
			response.setContentLength(text.length);
			out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(text);
		} catch (IOException e) {
			Logger.info("request failed: " + uri + ": " + e);
		}
	}
}
