// Stand-in host: what the host hands the plug-in, its logger channels and its life cycle.
package org.gudy.azureus2.host;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.clientid.ClientIDManager;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.logging.LoggerChannelListener;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public class HostPluginInterface implements PluginInterface, Logger {

	/** The version the stand-in host reports. */
	public static final String HOST_VERSION = "5.0.0.0";

	private final Properties pluginProperties;
	private final File pluginDir;
	private final URLClassLoader loader;
	private final HostDownloads downloads;
	private final HostUtilities utilities;
	private final HostUI ui = new HostUI();
	private final HostTorrents torrents = new HostTorrents();
	private final ClientIDManager clientIds = new ClientIDManager() {
	};
	private final List<PluginListener> listeners = new CopyOnWriteArrayList<PluginListener>();
	private final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
	private final List<String> logLines = new ArrayList<String>();

	public HostPluginInterface(Properties pluginProperties, File pluginDir, URLClassLoader loader, HostDownloads downloads) {
		this.pluginProperties = pluginProperties;
		this.pluginDir = pluginDir;
		this.loader = loader;
		this.downloads = downloads;
		this.utilities = new HostUtilities(loader);
	}

	public ClientIDManager getClientIDManager() {
		return clientIds;
	}

	public Utilities getUtilities() {
		return utilities;
	}

	public Logger getLogger() {
		return this;
	}

	public DownloadManager getDownloadManager() {
		return downloads;
	}

	public TorrentManager getTorrentManager() {
		return torrents;
	}

	public UIManager getUIManager() {
		return ui;
	}

	public void addListener(PluginListener l) {
		listeners.add(l);
	}

	public void removeListener(PluginListener l) {
		listeners.remove(l);
	}

	/**
	 * This stub always returns a fixed version, where Azureus reports the version of the client
	 * that is running.
	 */
	public String getAzureusVersion() {
		return HOST_VERSION;
	}

	public String getPluginDirectoryName() {
		return pluginDir.getAbsolutePath();
	}

	public ClassLoader getPluginClassLoader() {
		return loader;
	}

	public String getPluginName() {
		return pluginProperties.getProperty("plugin.name");
	}

	public String getPluginVersion() {
		return pluginProperties.getProperty("plugin.version");
	}

	public LoggerChannel getChannel(String name) {
		return channels.computeIfAbsent(name, Channel::new);
	}

	public HostUI getUI() {
		return ui;
	}

	public HostDownloads getDownloads() {
		return downloads;
	}

	/** The lines logged on every channel so far, each as "channel: line". */
	public List<String> getLogLines() {
		synchronized (logLines) {
			return new ArrayList<String>(logLines);
		}
	}

	void fireInitializationComplete() {
		for (PluginListener l : listeners) {
			l.initializationComplete();
		}
	}

	void fireClosedownInitiated() {
		for (PluginListener l : listeners) {
			l.closedownInitiated();
		}
	}

	void fireClosedownComplete() {
		for (PluginListener l : listeners) {
			l.closedownComplete();
		}
	}

	/**
	 * A named log channel: keeps its lines and tells its listeners.
	 */
	private class Channel implements LoggerChannel {
		private final String name;
		private final List<LoggerChannelListener> channelListeners = new CopyOnWriteArrayList<LoggerChannelListener>();

		Channel(String name) {
			this.name = name;
		}

		public void log(String message) {
			synchronized (logLines) {
				logLines.add(name + ": " + message);
			}
			for (LoggerChannelListener l : channelListeners) {
				l.messageLogged(0, message);
			}
		}

		public void addListener(LoggerChannelListener l) {
			channelListeners.add(l);
		}

		public void removeListener(LoggerChannelListener l) {
			channelListeners.remove(l);
		}
	}
}
