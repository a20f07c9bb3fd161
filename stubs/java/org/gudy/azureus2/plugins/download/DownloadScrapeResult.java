// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

/**
 * What the tracker's last scrape said of the whole swarm.
 */
public interface DownloadScrapeResult {

	int getSeedCount();

	int getNonSeedCount();
}
