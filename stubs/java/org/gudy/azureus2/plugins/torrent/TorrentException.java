// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.torrent;

public class TorrentException extends Exception {

	public TorrentException(String message) {
		super(message);
	}

	public TorrentException(String message, Throwable cause) {
		super(message, cause);
	}
}
