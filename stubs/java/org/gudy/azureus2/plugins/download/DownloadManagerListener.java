// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

public interface DownloadManagerListener {

	void downloadAdded(Download download);

	void downloadRemoved(Download download);
}
