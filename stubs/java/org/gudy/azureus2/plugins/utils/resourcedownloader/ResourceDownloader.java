// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.InputStream;

public interface ResourceDownloader {

	/** The URL it fetches. */
	String getName();

	/** Fetches the whole resource. */
	InputStream download() throws ResourceDownloaderException;

	void cancel();
}
