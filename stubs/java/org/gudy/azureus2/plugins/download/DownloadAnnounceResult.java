// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

/**
 * What the tracker's last announce said of the swarm.
 */
public interface DownloadAnnounceResult {

	int getSeedCount();

	int getNonSeedCount();
}
