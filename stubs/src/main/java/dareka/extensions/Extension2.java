// Stand-in for the proxy host, which no registry serves: what an extension offers the host's start.
package dareka.extensions;

public interface Extension2 {
	void registerExtensions(ExtensionManager mgr);

	String getVersionString();
}
