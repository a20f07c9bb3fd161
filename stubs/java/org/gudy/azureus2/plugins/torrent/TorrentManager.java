// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.torrent;

import java.net.URL;

public interface TorrentManager {

	TorrentDownloader getURLDownloader(URL url) throws TorrentException;
}
