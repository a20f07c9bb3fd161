// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.torrent;

public interface TorrentDownloader {

	/** Fetches and reads the torrent file. */
	Torrent download() throws TorrentException;
}
