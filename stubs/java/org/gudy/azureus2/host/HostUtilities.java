// Stand-in host: the utilities (platform, timers, threads, messages, versions).
package org.gudy.azureus2.host;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.plugins.network.NetworkTester;
import org.gudy.azureus2.plugins.utils.LocaleUtilities;
import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * Answers the plug-in's platform, timer, thread, version and message calls from local state.
 * Platform checks look at the os.name prefix. Each timer runs its events on one daemon thread of
 * its own, and a failing event keeps its later turns. Versions compare part by part on the dots,
 * where a missing or non-numeric part counts as 0. Message bundles load through the plug-in's
 * class loader into MessageText.
 */
public class HostUtilities implements Utilities, LocaleUtilities {

	private static final String OS = System.getProperty("os.name", "");
	private final ClassLoader pluginLoader;

	HostUtilities(ClassLoader pluginLoader) {
		this.pluginLoader = pluginLoader;
	}

	public boolean isWindows() {
		return OS.startsWith("Windows");
	}

	public boolean isOSX() {
		return OS.startsWith("Mac");
	}

	public UTTimer createTimer(String name) {
		return new Timer(name, false);
	}

	public UTTimer createTimer(String name, boolean lowPriority) {
		return new Timer(name, lowPriority);
	}

	public void createThread(String name, Runnable target) {
		Thread thread = new Thread(target, name);
		thread.setDaemon(true);
		thread.start();
	}

	public LocaleUtilities getLocaleUtilities() {
		return this;
	}

	/** The local address of the route outward (a UDP socket aimed at a documentation address sends nothing). */
	public InetAddress getPublicAddress() {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(new InetSocketAddress("192.0.2.1", 9));
			InetAddress address = socket.getLocalAddress();
			return address == null || address.isAnyLocalAddress() ? null : address;
		} catch (Exception e) {
			return null;
		}
	}

	public NetworkTester getNetworkTester() {
		return HostNetwork.get();
	}

	public int compareVersions(String version_1, String version_2) {
		String[] a = version_1.split("\\.");
		String[] b = version_2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = Integer.compare(number(a, i), number(b, i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void integrateLocalisedMessageBundle(String bundleName) {
		try {
			MessageText.integrate(ResourceBundle.getBundle(bundleName, Locale.getDefault(), pluginLoader));
		} catch (MissingResourceException e) {
			Debug.printStackTrace(e);
		}
	}

	public String getLocalisedMessageText(String key) {
		return MessageText.getString(key);
	}

	/**
	 * A timer over one daemon thread of its own.
	 */
	private static class Timer implements UTTimer {
		private final ScheduledThreadPoolExecutor executor;

		Timer(final String name, final boolean lowPriority) {
			executor = new ScheduledThreadPoolExecutor(1, r -> {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				if (lowPriority) {
					thread.setPriority(Thread.MIN_PRIORITY);
				}
				return thread;
			});
		}

		public UTTimerEvent addEvent(long when, UTTimerEventPerformer performer) {
			Event event = new Event(performer);
			event.future = executor.schedule(event, Math.max(0, when - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			return event;
		}

		public UTTimerEvent addPeriodicEvent(long periodMillis, UTTimerEventPerformer performer) {
			Event event = new Event(performer);
			event.future = executor.scheduleAtFixedRate(event, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
			return event;
		}

		public void destroy() {
			executor.shutdownNow();
		}
	}

	private static class Event implements UTTimerEvent, Runnable {
		private final UTTimerEventPerformer performer;
		private volatile boolean cancelled;
		volatile Future<?> future;

		Event(UTTimerEventPerformer performer) {
			this.performer = performer;
		}

		public void run() {
			try {
				if (!cancelled) {
					performer.perform(this);
				}
			} catch (Throwable e) {
				// a failing performer keeps its later turns
				Debug.printStackTrace(e);
			}
		}

		public void cancel() {
			cancelled = true;
			if (future != null) {
				future.cancel(false);
			}
		}
	}
}
