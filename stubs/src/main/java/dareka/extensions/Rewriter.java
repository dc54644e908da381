// Stand-in for the proxy host, which no registry serves: rewrites the body of a response whose URI matches.
package dareka.extensions;

import dareka.processor.HttpResponseHeader;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface Rewriter {
	Pattern getRewriterSupportedURLAsPattern();

	/** Answers the text that the browser gets instead of content. */
	String onMatch(Matcher match, HttpResponseHeader responseHeader, String content) throws IOException;
}
