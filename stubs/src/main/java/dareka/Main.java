// Stand-in for the proxy host, which no registry serves: its shortest start. Loads ./config.properties
// into the System properties (a -D on the command line wins), creates the extension named by the first
// argument, registers it and serves browsers on 127.0.0.1:listenPort, one request a connection.
package dareka;

import dareka.common.Logger;
import dareka.extensions.Extension2;
import dareka.extensions.ExtensionManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class Main {
	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("config.properties")) {
			config.load(in);
		}
		for (String key : config.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, config.getProperty(key));
			}
		}

		Extension2 extension = (Extension2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		ExtensionManager manager = new ExtensionManager();
		extension.registerExtensions(manager);
		Logger.info(extension.getVersionString());

		ServerSocket server = new ServerSocket(Integer.getInteger("listenPort"), 50, InetAddress.getLoopbackAddress());
		Logger.info("listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket browser = server.accept();
			new Thread(() -> manager.serve(browser)).start();
		}
	}
}
