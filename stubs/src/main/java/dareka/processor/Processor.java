// Stand-in for the proxy host, which no registry serves: answers the requests whose method and URI it supports.
package dareka.processor;

import java.io.IOException;
import java.net.Socket;
import java.util.regex.Pattern;

public interface Processor {
	String[] getSupportedMethods();

	Pattern getSupportedURLAsPattern();

	Resource onRequest(HttpRequestHeader requestHeader, Socket browser) throws IOException;
}
