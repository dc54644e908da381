// Stand-in for the proxy host, which no registry serves: the host's log, on standard output.
package dareka.common;

public class Logger {
	public static void info(String message) {
		System.out.println(message);
	}
}
