// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

public class DownloadException extends Exception {

	public DownloadException(String message) {
		super(message);
	}
}
