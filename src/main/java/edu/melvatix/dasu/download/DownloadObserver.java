package edu.melvatix.dasu.download;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactMeasurement;
import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerListener;

/**
 * Samples one active download for the rule engine. While active and detection is on, every
 * peerUpdateIntervalSec it takes a DownloadStatsDynamic of the download into the download's
 * FactMeasurementDsd (DasuManager.didFactMap, keyed by the download's id) and asserts that fact.
 * Each connection reset the client reports for one of the download's peers becomes an RSTStat, kept
 * in DasuManager.rstFactMap and reported through Statistics; the next sample carries the number of
 * resets since the one before.
 */
public class DownloadObserver implements Runnable {
	private Download download;
	private volatile boolean active = true;
	private final long downloadId;
	/** The peer manager the reset listener was added to, null when the download had none. */
	private final PeerManager peerManager;
	private int numRst = 0;
	private final Object halt = new Object();

	private final PeerManagerListener resetListener = new PeerManagerListener() {
		public void peerConnectionReset(PeerManager manager, Peer peer) {
			addReset(peer);
		}
	};

	public DownloadObserver(Download download) {
		this.download = download;
		this.downloadId = Main.getId(download);
		this.peerManager = download.getPeerManager();
		if (peerManager != null) {
			peerManager.addListener(resetListener);
		}
		Main.getPluginInterface().getUtilities().createThread("DownloadObserver " + download.getName(), this);
	}

	/**
	 * Samples the download each peerUpdateIntervalSec until the observer is deactivated or the
	 * plugin shuts down. The interval is read at least once a second, so the settings loaded after
	 * the observer started apply to the next sample.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while (active && !MainGeneric.isShuttingDown()) {
			long now = System.currentTimeMillis();
			long due = last + DasuConfiguration.getInstance().getPeerUpdateIntervalSec() * 1000L;
			if (now < due) {
				synchronized (halt) {
					try {
						halt.wait(Math.min(due - now, 1000));
					} catch (InterruptedException e) {
					}
				}
			} else {
				last = now;
				if (DasuConfiguration.getInstance().isRecordStats()) {
					sample();
				}
			}
		}
	}

	/**
	 * Takes one sample into the download's fact (made from the first sample) and asserts the fact.
	 */
	private void sample() {
		int resets;
		synchronized (this) {
			resets = numRst;
			numRst = 0;
		}
		DownloadStatsDynamic dsd = new DownloadStatsDynamic(download, resets);
		FactMeasurementDsd fact = DasuManager.didFactMap.get(downloadId);
		if (fact == null) {
			fact = new FactMeasurementDsd(dsd);
			DasuManager.didFactMap.put(downloadId, fact);
		} else {
			fact.addEntry(dsd);
		}
		fact.updateAll(dsd);
		RuleEngine engine = DasuManager.engine;
		if (engine != null) {
			engine.addFact(fact);
		}
	}

	/**
	 * Records one reset of the connection to peer, while detection is on.
	 */
	private void addReset(Peer peer) {
		if (!active || !DasuConfiguration.getInstance().isRecordStats()) {
			return;
		}
		RSTStat rst = new RSTStat(downloadId, peer.getIp(), Util.currentGMTTime(), 1, 0, peer.getPort(),
				peer.getClient(), "peer", false, download.getState() == Download.ST_SEEDING,
				download.getLastAnnounceResult().getSeedCount(), download.getLastAnnounceResult().getNonSeedCount());
		synchronized (this) {
			FactMeasurement<RSTStat> fact = DasuManager.rstFactMap.get(downloadId);
			if (fact == null) {
				fact = new ResetMeasurement();
				DasuManager.rstFactMap.put(downloadId, fact);
			}
			fact.addEntry(rst);
			fact.updateAll(rst);
			numRst++;
		}
		Statistics.getInstance().addRSTStatResult(rst);
	}

	/**
	 * Deactivating ends the sampling and stops listening for resets; an observer is not activated
	 * again (Main makes a new one when the download runs again).
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			if (peerManager != null) {
				peerManager.removeListener(resetListener);
			}
			synchronized (halt) {
				halt.notifyAll();
			}
		}
	}

	/**
	 * The resets of one download's peers, one entry each (the view plots its entryLog), and how
	 * many the window holds.
	 */
	private static class ResetMeasurement extends FactMeasurement<RSTStat> {
		private int numRst = 0;

		public void updateAll(RSTStat rst) {
			int sum = 0;
			for (RSTStat r : entryList) {
				sum += r.numRst;
			}
			numRst = sum;
		}

		public int getNumRst() {
			return numRst;
		}
	}
}
