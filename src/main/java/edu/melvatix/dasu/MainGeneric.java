package edu.melvatix.dasu;

import edu.melvatix.dasu.database.DatabaseReporter;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;

/**
 * The part of the plugin that does not depend on the client it runs in: settings, the database
 * reporter, timers, downloads from the Dasu servers and the ids of downloads. The client-specific
 * entry point extends it.
 */
public abstract class MainGeneric {

	/**
	 * The settings loaded at start-up and written back by updateProperties.
	 */
	protected static Properties props = new Properties();

	/**
	 * Name of the settings file; the domain the plugin runs in is appended to it.
	 */
	protected String propertiesFileName = "dasu.properties";

	protected static ITimer shutdownTimer;

	private static String type;
	private static volatile boolean shuttingDown = false;
	private static DatabaseReporter reporter;
	private static HashMap<Download, Integer> downloadIds = new HashMap<Download, Integer>();
	private static Random random = new Random();

	/**
	 * Called first when the client loads the plugin.
	 */
	protected void startUp() {
		shuttingDown = false;
	}

	protected void setType(String clientType) {
		type = clientType;
	}


	/**
	 * First start: applies the loaded settings, which creates and saves the uuid.
	 */
	protected void initializeValues() {
		DasuConfiguration.getInstance().loadProperties(props);
	}

	/**
	 * The DNS domain of this machine, "default" when it has none.
	 */
	protected String getDomainName() {
		try {
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			int dot = host.indexOf('.');
			if (dot > 0 && !Character.isDigit(host.charAt(host.length() - 1))) {
				return host.substring(dot + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "default";
	}

	public static Properties getProperties() {
		return props;
	}

	/**
	 * Writes the current configuration into the settings and saves them.
	 */
	public static void updateProperties() {
		DasuConfiguration.getInstance().writeProperties(props, Main.getPropertiesLocations());
	}

	public static synchronized DatabaseReporter getReporter() {
		if (reporter == null) {
			reporter = new DatabaseReporter();
		}
		return reporter;
	}

	/**
	 * Marks the plugin as shutting down. Should the unload still hold the database connection
	 * once the reporting timeout has passed, the shutdown timer releases it, once.
	 */
	protected static void startShutdown() {
		shuttingDown = true;
		final ITimer timer = createTimer("Dasu Shutdown");
		shutdownTimer = timer;
		timer.addPeriodicEvent(DasuConfiguration.getInstance().getReportingTimeout() * 1000L,
				new ITimerEventPerformer() {
					public void perform(ITimerEvent event) {
						timer.destroy();
						if (isShuttingDown()) {
							getReporter().setExtendedConnection(false);
							getReporter().disconnect();
						}
					}
				});
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * Stops everything the plugin started and saves what must outlive the restart.
	 */
	protected static void dasuUnload() {
		// also a manager still loading its rules, which then starts nothing
		DasuManager.getInstance().stop();
		DasuManager.getPersistentDataManager().save();
		// the results still buffered are reported before the statistics stop
		Statistics.getInstance().flush();
		Statistics.getInstance().stop();
	}

	/**
	 * A timer of the client, seen as an ITimer.
	 */
	public static ITimer createTimer(String name) {
		final UTTimer timer = Main.getPluginInterface().getUtilities().createTimer(name);
		return new ITimer() {
			public ITimerEvent addPeriodicEvent(long period, final ITimerEventPerformer performer) {
				final ITimerEvent event = new ITimerEvent() {
				};
				timer.addPeriodicEvent(period, new UTTimerEventPerformer() {
					public void perform(UTTimerEvent e) {
						performer.perform(event);
					}
				});
				return event;
			}

			public void destroy() {
				timer.destroy();
			}
		};
	}

	/**
	 * Downloads url into dir/filename.
	 * 
	 * @return true when the file was written
	 */
	public static boolean downloadFileFromURL(String url, String filename, String dir) {
		try {
			ResourceDownloaderFactory factory = ResourceDownloaderFactoryImpl.getSingleton();
			ResourceDownloader dl = factory.getTimeoutDownloader(factory.create(new URL(url)), 10000);
			InputStream in = dl.download();
			OutputStream out = new FileOutputStream(new File(dir, filename));
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This machine's public address as the client knows it, null when it knows none.
	 */
	public static String getPublicIpAddress() {
		InetAddress address = Main.getPluginInterface().getUtilities().getPublicAddress();
		return address == null ? null : address.getHostAddress();
	}

	/**
	 * We assign a randomly generated ID to each torrent, kept for as long as the plugin runs.
	 */
	public static int getId(Download download) {
		synchronized (downloadIds) {
			Integer id = downloadIds.get(download);
			if (id == null) {
				id = random.nextInt(Integer.MAX_VALUE);
				downloadIds.put(download, id);
			}
			return id;
		}
	}

	/**
	 * True for a dotted IPv4 address such as 192.0.2.1.
	 */
	public static boolean isValidIp(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The properties file at url, as a map; empty when it cannot be had.
	 */
	public static HashMap<String, String> getPropertiesFromServer(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<Object, Object> e : Main.downloadFromURL(url, 2000).entrySet()) {
			map.put((String) e.getKey(), (String) e.getValue());
		}
		return map;
	}
}
