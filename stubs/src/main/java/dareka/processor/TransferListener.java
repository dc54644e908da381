// Stand-in for the proxy host, which no registry serves: follows a Resource while it is sent.
package dareka.processor;

import java.io.OutputStream;

public interface TransferListener {
	/** Before the header goes out; status and header may be changed. */
	void onResponseHeader(HttpResponseHeader responseHeader);

	/** After the header, before the body; out is where the body goes. */
	void onTransferBegin(OutputStream out);

	/** For each chunk of the body, once it went out. */
	void onTransferring(byte[] buf, int length);

	/** completed is false where the browser or upstream broke off. */
	void onTransferEnd(boolean completed);
}
