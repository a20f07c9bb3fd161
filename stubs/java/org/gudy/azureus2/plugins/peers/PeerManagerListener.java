// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.peers;

/**
 * Told what happens to the connections of a download's peers.
 */
public interface PeerManagerListener {

	/** The connection to peer was reset (a TCP RST). */
	void peerConnectionReset(PeerManager manager, Peer peer);
}
