// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.peers;

/**
 * A peer connected to a download.
 */
public interface Peer {

	String getIp();

	int getPort();

	/** The peer's client software, as it names itself. */
	String getClient();

	int getTCPListenPort();

	int getUDPListenPort();

	PeerStats getStats();
}
