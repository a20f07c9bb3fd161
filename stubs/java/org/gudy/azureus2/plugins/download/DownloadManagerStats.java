// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

/**
 * Totals over all downloads.
 */
public interface DownloadManagerStats {

	/** Bytes per second. */
	int getDataReceiveRate();

	/** Bytes per second. */
	int getDataSendRate();
}
