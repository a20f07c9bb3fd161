// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins.download;

public interface DownloadListener {

	void stateChanged(Download download, int old_state, int new_state);

	void positionChanged(Download download, int oldPosition, int newPosition);
}
