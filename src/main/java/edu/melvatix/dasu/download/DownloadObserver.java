package edu.melvatix.dasu.download;

import org.gudy.azureus2.plugins.download.Download;

/**
 * Samples one active download for the rule engine; written under its own issue.
 */
public class DownloadObserver {
	private Download download;
	private volatile boolean active = true;

	public DownloadObserver(Download download) {
		this.download = download;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
