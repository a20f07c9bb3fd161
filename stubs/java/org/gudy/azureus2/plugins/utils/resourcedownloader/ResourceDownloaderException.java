// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

public class ResourceDownloaderException extends Exception {

	public ResourceDownloaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
