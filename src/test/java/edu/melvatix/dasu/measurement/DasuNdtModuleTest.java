/*
 * Tests the NDT probe in two ways. The first starts the plug-in with one downloading torrent and
 * triggers an NDT priority probe through AMCoordinatorV2. It checks that the download stops for
 * the run and resumes afterwards, that a queued ping waits for the run, and that the result
 * reaches the UI and the ndtresults table. The other tests run DasuNdtModule.runTest against
 * scripted servers built by fake(). send and read speak the frame format (type byte, two-byte
 * length, body), and the tests check how result fields derive from server messages and how
 * failures set errorMsg.
 */
package edu.melvatix.dasu.measurement;

import static edu.melvatix.dasu.measurement.DasuNdtModule.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.MainTest;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.ui.InterferenceEventUI;
import edu.melvatix.dasu.util.Pair;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.gudy.azureus2.host.Launcher;
import org.gudy.azureus2.plugins.download.Download;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NDT probe: through the coordinator against the NDT server stand-in (dasu.ndt.servers), and
 * the client's handling of a server's messages, variables and failures.
 */
class DasuNdtModuleTest {
	/**
	 * JUnit supplies a fresh directory per test for the plug-in's files.
	 */
	@TempDir
	File dir;

	@Test
	void probeThroughCoordinatorStopsDownloadsAndReports() throws Exception {
		// The host script line adds one torrent, ndt-test.iso, in the downloading state.
		Launcher launcher = MainTest.start(new File(dir, "plugin"), "download|ndt-test.iso|downloading|0:50000:5000:2:3\n");
		try {
			launcher.openWindow();
			// The click happens only when the setting is off, because clicking the parameter flips
			// it.
			if (!launcher.getParameter("dasu.config.enable.detection").getValue()) {
				launcher.click("dasu.config.enable.detection");
			}
			Download download = launcher.getHost().getDownloads().getDownloads()[0];
			// the coordinator set up (asked before, getInstance would make a module that reports to the
			// coordinator stopped last), then its NDT module idle
			await(launcher, () -> DasuManager.isInitialized && TestDispatchTest.coordinatorThread() != null
					&& TestDispatchTest.coordinatorThread().getState() == Thread.State.TIMED_WAITING
					&& DasuNdtModule.getInstance().getState() == Thread.State.TIMED_WAITING);
			// The start time bounds the database query to this run's row.
			long start = System.currentTimeMillis();
			// No target is passed; the stored row is later looked up under server 'localhost'.
			assertTrue(AMCoordinatorV2.addPriorityProbe(null, ProbeType.NDT));
			await(launcher, () -> download.getState() == Download.ST_STOPPED);
			// a queued ping does not go out before the run has ended, also when a request wakes
			// the coordinator during the run
			assertTrue(AMCoordinatorV2.addProbeTask(new ProbeTask(1, Arrays.asList("127.0.0.9"), ProbeType.PING)));
			assertTrue(AMCoordinatorV2.addPriorityProbe("http://localhost:18080/dasu/ws/config-list.dat", ProbeType.HTTP));
			Pair<ProbeType, String> ping = new Pair<ProbeType, String>(ProbeType.PING, "127.0.0.9");
			// Waits for whichever happens first. If the ping had reached the short-term history
			// before the download resumed, the state would still be stopped and the next assertion
			// fails.
			await(launcher, () -> download.getState() == Download.ST_DOWNLOADING
					|| DasuManager.getPersistentDataManager().getShortTermProbeHistory().containsKey(ping));
			assertEquals(Download.ST_DOWNLOADING, download.getState());
			// The UI entry keyed ndtTest turns done once the run ends, and the download must be
			// back to downloading.
			await(launcher, () -> entry() != null && entry().getStatus().equals("done"));
			await(launcher, () -> download.getState() == Download.ST_DOWNLOADING);
			// The run's log entry is among the interference events, and its description states
			// both rates in kbit/s.
			assertTrue(DasuView.getInstance().getInterferenceEvents().contains(entry().getHVLogEntry()));
			assertTrue(entry().getHVLogEntry().getDescriptionObjects().toString().matches(".*Upload \\d+ kbit/s, download \\d+ kbit/s.*"));
			// The row needs positive C2S and S2C rates and average RTT, and failed = 0.
			try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
					PreparedStatement q = db.prepareStatement("SELECT c2srate, s2crate, avgrtt, failed FROM ndtresults "
							+ "WHERE server = 'localhost' AND time BETWEEN ? AND ?")) {
				q.setLong(1, start);
				q.setLong(2, System.currentTimeMillis());
				ResultSet rs = q.executeQuery();
				assertTrue(rs.next());
				assertTrue(rs.getDouble(1) > 0 && rs.getDouble(2) > 0 && rs.getDouble(3) > 0);
				assertEquals(0, rs.getInt(4));
			}
		} finally {
			launcher.close();
		}
	}

	@Test
	void clientReadsRatesAndVariables() throws Exception {
		// A one-element array lets the server thread's lambda hand the login body's first byte
		// back to the test.
		int[] login = new int[1];
		String server = fake((in, out) -> {
			login[0] = read(in)[0];
			// Written raw, without the type and length frame that send adds.
			out.writeBytes("123456 654321");
			send(out, SRV_QUEUE, "2");		// queued, then asked whether still waiting
			// After 9990 the client must answer with MSG_WAITING; its length field is read and no
			// body after it, so the frame is taken to be empty.
			send(out, SRV_QUEUE, "9990");
			assertEquals(MSG_WAITING, in.readUnsignedByte());
			in.readUnsignedShort();
			// A queue value of 0 ends the wait; two login messages follow, a version string and
			// the tests to run.
			send(out, SRV_QUEUE, "0");
			send(out, MSG_LOGIN, "v3.7.0");
			send(out, MSG_LOGIN, "2 4");
			// C2S part: a listener on a free port whose number goes out in TEST_PREPARE; all the
			// client sends is then drained until it closes.
			try (ServerSocket c2s = new ServerSocket(0)) {
				send(out, TEST_PREPARE, c2s.getLocalPort() + " 300");
				try (Socket data = c2s.accept()) {
					send(out, TEST_START, "");
					data.getInputStream().transferTo(OutputStream.nullOutputStream());
				}
			}
			// The server's C2S figure, which the result must carry unchanged as c2sRate.
			send(out, TEST_MSG, "1000.5");
			send(out, TEST_FINALIZE, "");
			// S2C part: only the port is sent this time, and the server writes 100000 zero bytes
			// and closes.
			try (ServerSocket s2c = new ServerSocket(0)) {
				send(out, TEST_PREPARE, Integer.toString(s2c.getLocalPort()));
				try (Socket data = s2c.accept()) {
					send(out, TEST_START, "");
					data.getOutputStream().write(new byte[100000]);
				}
			}
			// The server's S2C figures; the client then sends one frame of its own, which is read
			// and discarded.
			send(out, TEST_MSG, "1e12 0 100000");
			read(in);
			// Variables arrive as "name: value" lines split over two messages; the non-numeric
			// name: text must be left out of variablesMap.
			send(out, TEST_MSG, "CurMSS: 1448\nSumRTT: 300\nCountRTT: 10\nPktsRetrans: 7\nDupAcksIn: 3\nSACKsRcvd: 2\n"
					+ "Timeouts: 2\nCurRTO: 250\nPktsOut: 1000\nCongestionSignals: 10\nX_Sndbuf: 131072\n");
			send(out, TEST_MSG, "SndLimTimeRwin: 500000\nSndLimTimeCwnd: 300000\nSndLimTimeSender: 200000\nSACKEnabled: 1\n"
					+ "NagleEnabled: 0\nECNEnabled: 1\nTimestampsEnabled: 0\nWinScaleSent: 7\nWinScaleRcvd: 6\nname: text\n");
			send(out, TEST_FINALIZE, "");
			// Results may come in several MSG_RESULTS frames; mismatch: 1 shows up as r.mismatch.
			send(out, MSG_RESULTS, "c2sData: 5\n");
			send(out, MSG_RESULTS, "mismatch: 1\n");
			send(out, MSG_LOGOUT, "");
		});
		// runTest takes host:port and returns a result instead of throwing; errorMsg is printed if
		// it failed.
		FactNdtProbeResult r = DasuNdtModule.runTest(server);
		assertFalse(r.failed, r.errorMsg);
		// The login mask must ask for the C2S, S2C and status tests together.
		assertEquals(TEST_C2S | TEST_S2C | TEST_STATUS, login[0]);
		assertEquals(server, r.server);
		assertEquals(1000.5, r.c2sRate);
		assertTrue(r.c2sPacketQueuing);	// the client sent far more than the server says it got
		assertTrue(r.s2cRate > 0 && r.s2cPacketQueuing);
		// The share of the server's 1e12 figure that the client did not see: 100 × (1e12 -
		// s2cRate) / 1e12.
		assertEquals(100 * (1e12 - r.s2cRate) / 1e12, r.s2cThroughputPacketQueueingDetectedPercentage, 1e-9);
		// avgrtt = SumRTT / CountRTT = 300 / 10 = 30. Below, packetSize is CurMSS and
		// connectionStalledTimes is Timeouts = 2.
		assertEquals(30, r.avgrtt);
		assertArrayEquals(new int[] { 1448, 7, 3, 2, 2, 1 },
				new int[] { r.packetSize, r.PktsRetrans, r.DupAcksIn, r.SACKsRcvd, r.connectionStalledTimes, r.mismatch });
		assertEquals(100, r.mylink);
		// The SndLimTime values total 1000000, so Rwin 500000 gives 50 %, Cwnd 300000 gives 30 %
		// and Sender 200000 gives 20 %; the idle share is expected at 50.
		assertArrayEquals(new double[] { 50, 30, 20, 50 }, new double[] { r.connectionReceiverLimitedPercentage,
				r.connectionNetworkLimitedPercentage, r.connectionSenderLimitedPercentage, r.connectionIdlePercentage }, 1e-9);
		// The flags follow SACKEnabled 1, NagleEnabled 0, ECNEnabled 1 and TimestampsEnabled 0;
		// window scaling is on with factors 7 (sent) and 6 (received).
		assertArrayEquals(new boolean[] { true, false, true, false, true },
				new boolean[] { r.RFC2018, r.RFC896, r.RFC3168, r.RFC1323TimeStamping, r.RFC1323WindowScaling });
		assertEquals(7, r.serverScalingFactor);
		assertEquals(6, r.clientScalingFactor);
		// X_Sndbuf of 131072 bytes is reported as 131072 / 1024 = 128.
		assertEquals(128, r.serverBuffer);
		assertEquals(1 / 0.03, r.serverThroughputLimit, 1e-9);
		// This matches MSS / (RTT × √loss) with 1448 bytes, 0.03 s and loss 10 / 1000
		// (CongestionSignals / PktsOut), in bits and then divided by 1024 twice.
		assertEquals(1448 / (0.03 * 0.1) * 8 / 1024 / 1024, r.theoreticalNetworkLimit, 1e-9);
		assertTrue(r.clientBuffer > 0 && r.clientThroughputLimit > 0);
		assertFalse(r.variablesMap.containsKey("name"));
	}

	@Test
	void failuresMarkTheResult() throws Exception {
		// This server logs the client in and then closes before any test starts.
		String closesEarly = fake((in, out) -> {
			read(in);
			out.writeBytes("123456 654321");
			send(out, SRV_QUEUE, "0");
			send(out, MSG_LOGIN, "v3.7.0");
			send(out, MSG_LOGIN, "2 4");
		});
		// This server answers the queue step with 9988 and nothing more.
		String busy = fake((in, out) -> {
			read(in);
			out.writeBytes("123456 654321");
			send(out, SRV_QUEUE, "9988");
		});
		String refused;
		// A port bound and closed at once, so connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			refused = "127.0.0.1:" + closed.getLocalPort();
		}
		String[][] cases = { { closesEarly, "the NDT server closed the connection" },
				{ busy, "the NDT server cannot serve the test (9988)" }, { refused, "Connection refused" } };
		// Each case must give failed, exactly the listed errorMsg, and c2sRate left at -1.
		for (String[] c : cases) {
			FactNdtProbeResult r = DasuNdtModule.runTest(c[0]);
			assertTrue(r.failed, c[0]);
			assertEquals(c[1], r.errorMsg);
			assertEquals(-1, r.c2sRate);
		}
	}

	private static InterferenceEventUI entry() {
		return AMCoordinatorV2.getUIManager().getEntry("ndtTest");
	}

	private static void await(Launcher launcher, BooleanSupplier condition) {
		// Polls up to 150 times, letting the launcher run 200 ms between checks (about 30 s), then
		// asserts so a timeout fails the test.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			launcher.runFor(200);
		}
		assertTrue(condition.getAsBoolean());
	}

	interface Script {
		void run(DataInputStream in, DataOutputStream out) throws Exception;
	}

	/** A fake NDT server on a free port, running script on its first connection. */
	private static String fake(Script script) throws IOException {
		// Try-with-resources on the existing listener closes it together with the accepted socket,
		// so each server takes one connection; exceptions from the script are only printed.
		ServerSocket listener = new ServerSocket(0);
		new Thread(() -> {
			try (listener; Socket s = listener.accept()) {
				script.run(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The listener is already bound when the address is returned, so the client can connect
		// before the thread reaches accept.
		return "127.0.0.1:" + listener.getLocalPort();
	}

	private static void send(DataOutputStream out, int type, String body) throws IOException {
		// The frame is one type byte, the body length as an unsigned short, then the body written
		// by writeBytes (low byte of each char).
		out.writeByte(type);
		out.writeShort(body.length());
		out.writeBytes(body);
	}

	private static byte[] read(DataInputStream in) throws IOException {
		// Reads one frame, drops its type byte, and returns the body of the given length.
		in.readUnsignedByte();
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		return body;
	}
}
