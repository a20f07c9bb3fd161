// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.torrent.Torrent;

public interface DownloadManager {

	Download[] getDownloads();

	/** Adds the torrent as a new download and tells the listeners. */
	void addDownload(Torrent torrent) throws DownloadException;

	DownloadManagerStats getStats();

	/** True when something seeds and nothing downloads. */
	boolean isSeedingOnly();

	void addListener(DownloadManagerListener l);

	void removeListener(DownloadManagerListener l);
}
