/*
 * Checks the measurement facts that the rules read. FactMeasurementDsd is built from download
 * samples and keeps a window of the latest ten, with averages, a standard deviation and a
 * just-completed flag. FactMeasurementSystem keeps the differences between successive
 * RSTSystemStats counter readings. The feed helper builds each sample, creates the fact from the
 * first sample, adds later ones with addEntry, and calls updateAll every time.
 */
package edu.melvatix.dasu.drools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.RSTSystemStats;

import org.junit.jupiter.api.Test;

/**
 * The figures the rules read: a download's window of samples and the system counters' differences.
 */
public class FactMeasurementTest {

	/** Adds a sample as DownloadObserver does: the fact is made from the first one. */
	private static FactMeasurementDsd feed(FactMeasurementDsd fact, int rate, int completed, int numRst) {
		DownloadStatsDynamic dsd = new DownloadStatsDynamic();
		dsd.downloadRate = rate;
		// The upload rate is a tenth of the download rate, so upload averages follow from the
		// download figures given.
		dsd.uploadRate = rate / 10;
		dsd.completed = completed;
		dsd.numRst = numRst;
		// Only the first sample goes through the constructor; later ones are added to the existing
		// fact.
		if (fact == null) {
			fact = new FactMeasurementDsd(dsd);
		} else {
			fact.addEntry(dsd);
		}
		// updateAll runs after every sample, the first included, so derived values reflect the
		// newest one.
		fact.updateAll(dsd);
		return fact;
	}

	@Test
	void downloadWindowHoldsTheLatestTenSamples() {
		FactMeasurementDsd fact = null;
		// Ten samples of 100 to 1000 give an average of 5500 / 10 = 550, yet the window is not
		// reported full.
		for (int i = 1; i <= 10; i++) {
			fact = feed(fact, i * 100, 0, 0);
		}
		assertFalse(fact.isWindowFull());
		assertEquals(550f, fact.getAverageDownload());
		// An eleventh sample of 1100 pushes 100 out. entryList keeps 200..1100 (average 650) while
		// entryLog keeps all eleven. The population deviation is sqrt(825000 / 10) ≈ 287.228, and
		// numRst is the latest sample's 2.
		fact = feed(fact, 1100, 0, 2);
		assertTrue(fact.isWindowFull());
		assertEquals(10, fact.entryList.size());
		assertEquals(11, fact.entryLog.size());
		assertEquals(1100, fact.getDownloadRate());
		assertEquals(650f, fact.getAverageDownload());
		assertEquals(287.228f, fact.getStdevDownload(), 0.001f);
		assertEquals(2, fact.getNumRst());
	}

	@Test
	void downloadRecordListsTheStatsItReports() {
		// contains reports whether a stat name is among those the record lists: connectedLeechers
		// is, numRst is not.
		assertTrue(new DownloadStatsDynamic().contains("connectedLeechers"));
		assertFalse(new DownloadStatsDynamic().contains("numRst"));
	}

	@Test
	void justCompletedHoldsForFiveMinutesOfSamples() {
		// How long the flag holds depends on the peer update interval, so it is fixed at 60 s and
		// restored in finally, because the configuration is a shared singleton.
		int interval = DasuConfiguration.getInstance().getPeerUpdateIntervalSec();
		DasuConfiguration.getInstance().setPeerUpdateIntervalSec(60);
		try {
			FactMeasurementDsd fact = null;
			// Three samples with completed at 500, then completed reaches 1000 with rate 0: that
			// sample sets the flag.
			for (int i = 0; i < 3; i++) {
				fact = feed(fact, 1000, 500, 0);
			}
			assertFalse(fact.isJustCompleted());
			fact = feed(fact, 0, 1000, 0);
			assertTrue(fact.isJustCompleted());
			// the averages before completion, while the averages go on with the new samples
			assertEquals(100f, fact.getAverageUploadNC());
			assertEquals(75f, fact.getAverageUpload());
			fact = feed(fact, 0, 1000, 0);
			fact = feed(fact, 0, 1000, 0);
			assertTrue(fact.isJustCompleted());
			// The flag lasts through two more samples after the completing one and is gone on the
			// third.
			fact = feed(fact, 0, 1000, 0);
			assertFalse(fact.isJustCompleted());
		} finally {
			DasuConfiguration.getInstance().setPeerUpdateIntervalSec(interval);
		}
	}

	private static RSTSystemStats counters(int rst, int connections, int failed) {
		RSTSystemStats stats = new RSTSystemStats();
		stats.rst = rst;
		stats.numConnections = connections;
		stats.failedConns = failed;
		return stats;
	}

	@Test
	void systemFactKeepsTheDifferencesOfTheCounters() {
		// The first reading is the baseline, so every difference starts at 0.
		FactMeasurementSystem fact = new FactMeasurementSystem(counters(100, 40, 7));
		assertEquals(0, fact.getRst());
		assertEquals(0, fact.getNumConnections());
		// Differences from the previous reading: 115 - 100 = 15, 38 - 40 = -2 (negative values are
		// kept) and 9 - 7 = 2.
		fact.addEntry(counters(115, 38, 9));
		assertEquals(15, fact.getRst());
		assertEquals(-2, fact.getNumConnections());
		assertEquals(2, fact.getFailedConns());
		// Repeating the reading gives 0, since each entry is compared with the one just before it,
		// not with the baseline.
		fact.addEntry(counters(115, 38, 9));
		assertEquals(0, fact.getRst());
		// Twelve more readings overfill the window, which keeps at most ten entries.
		for (int i = 0; i < 12; i++) {
			fact.addEntry(counters(115 + i, 38, 9));
		}
		assertTrue(fact.isWindowFull());
		assertEquals(10, fact.entryList.size());
	}
}
