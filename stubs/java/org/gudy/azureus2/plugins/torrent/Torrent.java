// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.torrent;

public interface Torrent {

	String getName();

	/** Bytes of all its files. */
	long getSize();
}
