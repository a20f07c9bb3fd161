// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.net.URL;

public interface ResourceDownloaderFactory {

	ResourceDownloader create(URL url);

	/** The same download, given up after timeoutMillis. */
	ResourceDownloader getTimeoutDownloader(ResourceDownloader downloader, int timeoutMillis);
}
