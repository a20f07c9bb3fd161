// Stand-in for the host client's API: only the members the plug-in calls.
package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.clientid.ClientIDManager;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * What the host hands a plug-in in initialize.
 */
public interface PluginInterface {

	ClientIDManager getClientIDManager();

	Utilities getUtilities();

	Logger getLogger();

	DownloadManager getDownloadManager();

	TorrentManager getTorrentManager();

	UIManager getUIManager();

	void addListener(PluginListener l);

	void removeListener(PluginListener l);

	/** The host's version, dotted numbers. */
	String getAzureusVersion();

	/** The plug-in's own directory. */
	String getPluginDirectoryName();

	/** The loader of the plug-in's classes and bundled files. */
	ClassLoader getPluginClassLoader();

	/** plugin.name of plugin.properties. */
	String getPluginName();

	/** plugin.version of plugin.properties. */
	String getPluginVersion();
}
