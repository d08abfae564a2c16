/*
 * Single process-wide RMI client that looks up a stub in the registry on the local host and hands
 * out the remote object. Each lookup replaces the held stub, so isConnected and getPduObj reflect
 * only the last attempt.
 */
package elbelor.mview.plugin;

import java.rmi.Naming;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI client of mView.
 */
public class PluginStubClt {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private static final PluginStubClt instance = new PluginStubClt();
	public static PluginStubClt getInstance() { return instance; }

	private IRmiStubPduPlugin pdu = null;

	private PluginStubClt() {}

	// looks up rmi://localhost:port/stubName; a failure leaves it not connected
	public boolean lookup(String stubName, int port) {
		String url = "rmi://localhost:" + port + "/" + stubName;
		try {
			// Naming.lookup throws when the registry is unreachable or the name is unbound, and
			// the cast fails when the bound object is of another type.
			pdu = (IRmiStubPduPlugin) Naming.lookup(url);
		} catch (Exception e) {
			log.trace("lookup " + url + " failed : " + e.getMessage());
			pdu = null;
		}
		return pdu != null;
	}

	public boolean isConnected() { return pdu != null; }

	public IRmiStubPduPlugin getPduObj() { return pdu; }
}
