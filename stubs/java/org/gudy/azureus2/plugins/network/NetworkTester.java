// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.network;

import java.io.IOException;

/**
 * The client's tests of its own connections: port mapping and reachability, transfer speed and the
 * upload rate of its seeding.
 */
public interface NetworkTester {

	/** Asks the router to forward the port ("TCP" or "UDP") to this client; true once it is mapped. */
	boolean mapPort(int port, String protocol);

	/** True when a connection made from outside to the mapped TCP port reaches the client's listener. */
	boolean testIncoming(int port);

	/**
	 * Downloads from (or uploads to) a test peer for a few seconds, encrypted or not.
	 * 
	 * @return the rate measured, bytes/s
	 */
	int testSpeed(boolean download, boolean encrypted) throws IOException;

	/**
	 * Seeds to peers through the client's listen port (as now set) for the time given.
	 * 
	 * @return the upload rate reached, bytes/s; 0 when no peer could connect
	 */
	int measureUploadRate(long millis);
}
