/*
 * Forwards each host plug-in call to the object last passed to setPluginInterface and returns its
 * result unchanged. setPluginInterface must run before any other method, because each one
 * dereferences that object.
 */
package edu.melvatix.dasu.util;

import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.clientid.ClientIDManager;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * Wraps the host's plug-in interface: every call goes to the one given to setPluginInterface.
 */
public class AzPluginInterface implements PluginInterface {

	/**
	 * Stays null until setPluginInterface runs, so an earlier call to any forwarding method throws
	 * NullPointerException.
	 */
	private org.gudy.azureus2.plugins.PluginInterface pi;

	/**
	 * A later call redirects all following calls to the new host object.
	 */
	public void setPluginInterface(org.gudy.azureus2.plugins.PluginInterface pi) {
		this.pi = pi;
	}

	public ClientIDManager getClientIDManager() {
		return pi.getClientIDManager();
	}

	public Utilities getUtilities() {
		return pi.getUtilities();
	}

	public Logger getLogger() {
		return pi.getLogger();
	}

	public DownloadManager getDownloadManager() {
		return pi.getDownloadManager();
	}

	public TorrentManager getTorrentManager() {
		return pi.getTorrentManager();
	}

	public UIManager getUIManager() {
		return pi.getUIManager();
	}

	public void addListener(PluginListener l) {
		pi.addListener(l);
	}

	/**
	 * Removal goes to the current host object, so a listener added before pi was replaced is not
	 * removed from the old one.
	 */
	public void removeListener(PluginListener l) {
		pi.removeListener(l);
	}

	public String getAzureusVersion() {
		return pi.getAzureusVersion();
	}

	public String getPluginDirectoryName() {
		return pi.getPluginDirectoryName();
	}

	public ClassLoader getPluginClassLoader() {
		return pi.getPluginClassLoader();
	}

	public String getPluginName() {
		return pi.getPluginName();
	}

	public String getPluginVersion() {
		return pi.getPluginVersion();
	}
}
