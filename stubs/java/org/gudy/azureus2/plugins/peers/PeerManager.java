// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.peers;

/**
 * The peers of one running download.
 */
public interface PeerManager {

	Peer[] getPeers();

	/** Peers being connected to. */
	Peer[] getPendingPeers();

	PeerManagerStats getStats();

	void addListener(PeerManagerListener l);

	void removeListener(PeerManagerListener l);
}
