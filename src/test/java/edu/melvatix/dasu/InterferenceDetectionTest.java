/*
 * Runs one start with a scripted download whose rate falls from 200000 to 20000 B/s and a peer
 * with a reset. The test then checks in turn the view's entry, the rules file copied next to the
 * settings, the manager's facts and the rows in a MariaDB database on localhost. Detection timings
 * come from settings written before start; the statistics timer is stopped first so it starts
 * again with them.
 */
package edu.melvatix.dasu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.ui.HVLogEntry;
import edu.melvatix.dasu.ui.HVPlot;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.gudy.azureus2.host.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Detection through the launcher's start: the verified rules from the jar, a download whose rate
 * drops and a peer of it whose connection is reset.
 */
public class InterferenceDetectionTest {
	/**
	 * A fresh directory per test method, so no settings or persistent data carry over.
	 */
	@TempDir
	File dir;

	@Test
	void rateDropBecomesAnEntryAndResetsAreCounted() throws Exception {
		File pluginDir = new File(dir, "plugin");
		// short intervals, and a server nobody serves: the rules come from the jar
		try (ServerSocket unused = new ServerSocket(0)) {
			// The socket only reserves a free port and is closed when the try ends, so nothing
			// listens at the server address when the plug-in starts.
			MainTest.settings(pluginDir, "dasu.servers", "http://localhost:" + unused.getLocalPort(), "dasu.stats.peerUpdate", "1",
					"dasu.stats.dbUpdate", "2", "dasu.pctDiffTrigger", "10");
		}
		// as in a new process: no statistics timer left from an earlier start, so it gets dbUpdate
		if (Main.isRunning()) {
			Statistics.getInstance().stop();
		}
		String name = "drop-" + System.nanoTime() + ".iso";
		Launcher launcher = MainTest.start(pluginDir, "download|" + name + "|downloading|0:200000:1000:2:3,14:20000:1000:2:3\n"
				+ "peer|" + name + "|192.0.2.9:6881|Transmission 3.00\nreset|" + name + "|192.0.2.9:6881|3\n");
		try {
			launcher.openWindow();
			HVLogEntry entry = null;
			// Polls in 500 ms steps for up to 60 s. The copy keeps the loop off the view's own
			// list while the plug-in may add to it.
			for (long end = System.currentTimeMillis() + 60000; entry == null && System.currentTimeMillis() < end;) {
				launcher.runFor(500);
				for (HVLogEntry e : new ArrayList<HVLogEntry>(DasuView.getInstance().getInterferenceEvents())) {
					// The nanoTime in the name makes the suffix unique to this run's torrent.
					if (e.getType().endsWith("(torrent: " + name + ")")) {
						entry = e;
					}
				}
			}
			assertNotNull(entry, "no entry for the drop");
			assertTrue(entry.getType().startsWith("Download rate dropped to 20000 B/s"), entry.getType());
			assertTrue(entry.getDescriptionObjects().get(0) instanceof HVPlot);
			// The file written in the plug-in directory must match the jar's resource byte for
			// byte.
			try (InputStream jar = Main.class.getResourceAsStream("/interferencedetectionRules.drl")) {
				assertArrayEquals(jar.readAllBytes(), Files.readAllBytes(new File(pluginDir, "interferencedetectionRules.drl").toPath()));
			}

			FactMeasurementDsd fact = null;
			// Scans every download fact and keeps the one whose name matches this run's torrent.
			for (FactMeasurementDsd f : DasuManager.didFactMap.values()) {
				if (name.equals(f.getDownloadName())) {
					fact = f;
				}
			}
			long id = fact.getDownloadId();
			// Across all of the fact's entries, exactly one reset is counted.
			assertEquals(1, fact.entryLog.stream().mapToInt(d -> d.numRst).sum());
			assertEquals(1, DasuManager.rstFactMap.get(id).entryLog.size());

			try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu")) {
				// A wait of 0 checks once, since the entry already shows; the reset row gets 10 s
				// to be committed.
				assertEquals(1, rows(db, "SELECT COUNT(*) FROM interferenceevents WHERE downloadid = ? AND droppedto = 20000", id, 0));
				assertEquals(1, rows(db, "SELECT COUNT(*) FROM rststats WHERE downloadid = ? AND numrst = 1 AND port = 6881", id, 10000));
			}
		} finally {
			launcher.close();
		}
	}

	/** The count the query gives for id, waiting up to waitMillis for it to become non-zero. */
	private static int rows(Connection db, String sql, long id, long waitMillis) throws Exception {
		// Re-runs the query every 200 ms until the count is positive or the deadline passes, then
		// returns the last count, which may still be 0.
		long end = System.currentTimeMillis() + waitMillis;
		try (PreparedStatement query = db.prepareStatement(sql)) {
			query.setLong(1, id);
			while (true) {
				try (ResultSet result = query.executeQuery()) {
					result.next();
					if (result.getInt(1) > 0 || System.currentTimeMillis() > end) {
						return result.getInt(1);
					}
				}
				Thread.sleep(200);
			}
		}
	}
}
