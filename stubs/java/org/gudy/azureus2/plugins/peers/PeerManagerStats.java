// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.peers;

public interface PeerManagerStats {

	int getConnectedSeeds();

	int getConnectedLeechers();
}
