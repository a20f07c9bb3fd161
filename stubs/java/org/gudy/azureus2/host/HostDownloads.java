// Stand-in host: the downloads the user lists in the downloads file (format: see Launcher).
package org.gudy.azureus2.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadAnnounceResult;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadListener;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.download.DownloadManagerListener;
import org.gudy.azureus2.plugins.download.DownloadManagerStats;
import org.gudy.azureus2.plugins.download.DownloadScrapeResult;
import org.gudy.azureus2.plugins.download.DownloadStats;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerListener;
import org.gudy.azureus2.plugins.peers.PeerManagerStats;
import org.gudy.azureus2.plugins.peers.PeerStats;
import org.gudy.azureus2.plugins.torrent.Torrent;

public class HostDownloads implements DownloadManager, DownloadManagerStats {

	private static final String[] STATES = { "", "downloading", "seeding", "queued", "stopping", "stopped" };

	/** When the host started: the steps' times count from here. */
	private final long start = System.currentTimeMillis();
	private final List<HostDownload> downloads = new CopyOnWriteArrayList<HostDownload>();
	private final List<DownloadManagerListener> listeners = new CopyOnWriteArrayList<DownloadManagerListener>();
	/** Reports the peers' connection resets at their times; made by the first reset record. */
	private Timer resets;

	/** Reads the downloads file; its config records go to COConfigurationManager. */
	public static HostDownloads read(File file) throws IOException {
		HostDownloads host = new HostDownloads();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				host.record(line.split("\\|", -1));
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		return host;
	}

	private void record(String[] f) {
		switch (f[0].trim()) {
		case "download":
			HostDownload d = new HostDownload(f[1].trim(), state(f[2].trim()), null);
			for (String step : f.length > 3 && !f[3].isBlank() ? f[3].split(",") : new String[0]) {
				String[] v = step.trim().split(":");
				d.steps.add(new double[] { Double.parseDouble(v[0]), Long.parseLong(v[1]), Long.parseLong(v[2]),
						Integer.parseInt(v[3]), Integer.parseInt(v[4]) });
			}
			d.steps.sort((a, b) -> Double.compare(a[0], b[0]));
			downloads.add(d);
			break;
		case "peer":
			String address = f[2].trim();
			int colon = address.lastIndexOf(':');
			find(f[1].trim()).peers.add(new HostPeer(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)),
					f[3].trim(), f.length > 4 ? Double.parseDouble(f[4].trim()) : 0));
			break;
		case "reset":
			reset(find(f[1].trim()), f[2].trim(), Double.parseDouble(f[3].trim()));
			break;
		case "config":
			COConfigurationManager.setParameter(f[1].trim(), f[2].trim());
			break;
		default:
			// kinds this host does not know are skipped
		}
	}

	/** At t seconds the connection to the download's peer at address is reset. */
	private void reset(final HostDownload d, String address, double t) {
		final HostPeer peer = d.findPeer(address);
		if (resets == null) {
			resets = new Timer("host peer resets", true);
		}
		resets.schedule(new TimerTask() {
			public void run() {
				d.connectionReset(peer);
			}
		}, new Date(start + (long) (t * 1000)));
	}

	private static int state(String name) {
		for (int i = 1; i < STATES.length; i++) {
			if (STATES[i].equals(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown state " + name);
	}

	/** The state's name as the downloads file writes it. */
	public static String stateName(int state) {
		return STATES[state];
	}

	private HostDownload find(String name) {
		for (HostDownload d : downloads) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		throw new IllegalArgumentException("no download " + name + " above this line");
	}

	/** Seconds since the host started. */
	double elapsed() {
		return (System.currentTimeMillis() - start) / 1000.0;
	}

	public Download[] getDownloads() {
		return downloads.toArray(new Download[0]);
	}

	public void addDownload(Torrent torrent) throws DownloadException {
		HostDownload d = new HostDownload(torrent.getName(), Download.ST_DOWNLOADING, torrent);
		downloads.add(d);
		for (DownloadManagerListener l : listeners) {
			l.downloadAdded(d);
		}
	}

	public DownloadManagerStats getStats() {
		return this;
	}

	public int getDataReceiveRate() {
		long sum = 0;
		for (HostDownload d : downloads) {
			sum += d.getDownloadAverage();
		}
		return (int) sum;
	}

	public int getDataSendRate() {
		long sum = 0;
		for (HostDownload d : downloads) {
			sum += d.getUploadAverage();
		}
		return (int) sum;
	}

	public boolean isSeedingOnly() {
		boolean seeding = false;
		for (HostDownload d : downloads) {
			if (d.getState() == Download.ST_DOWNLOADING) {
				return false;
			}
			seeding |= d.getState() == Download.ST_SEEDING;
		}
		return seeding;
	}

	public void addListener(DownloadManagerListener l) {
		listeners.add(l);
	}

	public void removeListener(DownloadManagerListener l) {
		listeners.remove(l);
	}

	/**
	 * One download: its figures are those of the latest step reached (0 before the first and
	 * while it is not running); figures the file does not give are 0.
	 */
	public class HostDownload implements Download, DownloadStats, DownloadAnnounceResult, DownloadScrapeResult,
			PeerManagerStats, Torrent {
		/** Each step: t, down, up, seeds, leechers. */
		final List<double[]> steps = new ArrayList<double[]>();
		final List<HostPeer> peers = new CopyOnWriteArrayList<HostPeer>();
		private final List<PeerManagerListener> peerListeners = new CopyOnWriteArrayList<PeerManagerListener>();
		private final List<DownloadListener> dlListeners = new CopyOnWriteArrayList<DownloadListener>();
		private final String name;
		private final Torrent torrent;
		private volatile int state;
		private int runState;

		HostDownload(String name, int state, Torrent torrent) {
			this.name = name;
			this.state = state;
			this.runState = isRunning() ? state : ST_DOWNLOADING;
			this.torrent = torrent == null ? this : torrent;
		}

		private boolean isRunning() {
			return state == ST_DOWNLOADING || state == ST_SEEDING;
		}

		private double figure(int i) {
			double elapsed = elapsed(), value = 0;
			for (double[] step : steps) {
				if (step[0] <= elapsed) {
					value = step[i];
				}
			}
			return isRunning() ? value : 0;
		}

		/** Bytes the rate of field i added up to by now. */
		private long total(int i) {
			double elapsed = elapsed(), sum = 0;
			for (int s = 0; s < steps.size() && steps.get(s)[0] <= elapsed; s++) {
				double end = s + 1 < steps.size() ? Math.min(steps.get(s + 1)[0], elapsed) : elapsed;
				sum += steps.get(s)[i] * (end - steps.get(s)[0]);
			}
			return (long) sum;
		}

		private HostPeer findPeer(String address) {
			for (HostPeer p : peers) {
				if ((p.getIp() + ":" + p.getPort()).equals(address)) {
					return p;
				}
			}
			throw new IllegalArgumentException("no peer " + address + " of " + name + " above this line");
		}

		/** Tells the peer manager's listeners, while the download runs and the peer is connected. */
		private void connectionReset(HostPeer peer) {
			if (isRunning() && peer.connectedAt <= elapsed()) {
				for (PeerManagerListener l : peerListeners) {
					l.peerConnectionReset(peerManager, peer);
				}
			}
		}

		private void setState(int newState) {
			int old = state;
			state = newState;
			for (DownloadListener l : dlListeners) {
				l.stateChanged(this, old, newState);
			}
		}

		public int getState() {
			return state;
		}

		public String getName() {
			return name;
		}

		public Torrent getTorrent() {
			return torrent;
		}

		/**
		 * Always 0 in this stub, unlike the Azureus plug-in API, whose Torrent.getSize gives the
		 * torrent's size in bytes.
		 */
		public long getSize() {
			return 0;
		}

		public DownloadStats getStats() {
			return this;
		}

		public PeerManager getPeerManager() {
			return isRunning() ? peerManager : null;
		}

		public DownloadAnnounceResult getLastAnnounceResult() {
			return this;
		}

		public DownloadScrapeResult getLastScrapeResult() {
			return this;
		}

		public int getIndex() {
			return downloads.indexOf(this);
		}

		public int getPosition() {
			return getIndex() + 1;
		}

		public int getMaximumDownloadKBPerSecond() {
			return 0;
		}

		public int getUploadRateLimitBytesPerSecond() {
			return 0;
		}

		public synchronized void stop() throws DownloadException {
			if (state == ST_STOPPED) {
				throw new DownloadException(name + " is stopped already");
			}
			if (isRunning()) {
				runState = state;
			}
			setState(ST_STOPPED);
		}

		public synchronized void restart() throws DownloadException {
			if (!isRunning()) {
				setState(runState);
			}
		}

		public void addListener(DownloadListener l) {
			dlListeners.add(l);
		}

		public void removeListener(DownloadListener l) {
			dlListeners.remove(l);
		}

		public long getDownloadAverage() {
			return (long) figure(1);
		}

		public long getUploadAverage() {
			return (long) figure(2);
		}

		public long getDownloaded() {
			return total(1);
		}

		public long getUploaded() {
			return total(2);
		}

		/**
		 * Counts every second since the host started whenever the state is downloading now, rather
		 * than the time the download has actually spent downloading.
		 */
		public long getSecondsDownloading() {
			return state == ST_DOWNLOADING ? (long) elapsed() : 0;
		}

		public long getSecondsOnlySeeding() {
			return state == ST_SEEDING ? (long) elapsed() : 0;
		}

		/**
		 * Only 1000 while seeding and 0 otherwise in this stub, whereas the Azureus API gives
		 * completion in thousandths that rise as data arrives.
		 */
		public int getCompleted() {
			return state == ST_SEEDING ? 1000 : 0;
		}

		public long getDiscarded() {
			return 0;
		}

		public long getHashFails() {
			return 0;
		}

		public int getShareRatio() {
			long down = getDownloaded();
			return down == 0 ? 0 : (int) (getUploaded() * 1000 / down);
		}

		public float getAvailability() {
			return 0;
		}

		public int getSeedCount() {
			return (int) figure(3);
		}

		public int getNonSeedCount() {
			return (int) figure(4);
		}

		public int getConnectedSeeds() {
			return (int) figure(3);
		}

		public int getConnectedLeechers() {
			return (int) figure(4);
		}

		private final PeerManager peerManager = new PeerManager() {
			/** The peers connected by now. */
			public Peer[] getPeers() {
				List<Peer> connected = new ArrayList<Peer>();
				for (HostPeer p : peers) {
					if (p.connectedAt <= elapsed()) {
						connected.add(p);
					}
				}
				return connected.toArray(new Peer[0]);
			}

			// Always empty in this stub, whereas the Azureus API lists the peers that are waiting
			// to connect.
			public Peer[] getPendingPeers() {
				return new Peer[0];
			}

			public PeerManagerStats getStats() {
				return HostDownload.this;
			}

			public void addListener(PeerManagerListener l) {
				peerListeners.add(l);
			}

			public void removeListener(PeerManagerListener l) {
				peerListeners.remove(l);
			}
		};
	}

	/**
	 * A peer of a download, connected from its time on.
	 */
	public class HostPeer implements Peer, PeerStats {
		private final String ip;
		private final int port;
		private final String client;
		final double connectedAt;

		HostPeer(String ip, int port, String client, double connectedAt) {
			this.ip = ip;
			this.port = port;
			this.client = client;
			this.connectedAt = connectedAt;
		}

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		public String getClient() {
			return client;
		}

		public int getTCPListenPort() {
			return port;
		}

		public int getUDPListenPort() {
			return 0;
		}

		public PeerStats getStats() {
			return this;
		}

		public long getTimeSinceConnectionEstablished() {
			return (long) ((elapsed() - connectedAt) * 1000);
		}
	}
}
