// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.peers;

public interface PeerStats {

	/** Milliseconds. */
	long getTimeSinceConnectionEstablished();
}
