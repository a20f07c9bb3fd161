// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * One download (torrent) of the host.
 */
public interface Download {

	int ST_DOWNLOADING = 1;
	int ST_SEEDING = 2;
	int ST_QUEUED = 3;
	int ST_STOPPING = 4;
	int ST_STOPPED = 5;

	/** One of the ST_ constants. */
	int getState();

	String getName();

	Torrent getTorrent();

	DownloadStats getStats();

	/** Null while the download is not running. */
	PeerManager getPeerManager();

	DownloadAnnounceResult getLastAnnounceResult();

	DownloadScrapeResult getLastScrapeResult();

	/** Place in the host's list, from 0. */
	int getIndex();

	/** Place in the queue, from 1. */
	int getPosition();

	/** 0 means no limit. */
	int getMaximumDownloadKBPerSecond();

	/** 0 means no limit. */
	int getUploadRateLimitBytesPerSecond();

	void stop() throws DownloadException;

	void restart() throws DownloadException;

	void addListener(DownloadListener l);

	void removeListener(DownloadListener l);
}
