/*
 * Checks that results handed to Statistics end up as rows in the dasu MariaDB database, read back
 * over a separate JDBC connection through count, id and query. setUp installs proxy
 * PluginInterface and Utilities objects so the public address is whatever publicIp holds. It also
 * clears the shutting-down flag and sets a one-hour database update interval so only explicit
 * flushes commit. Buffered results are checked after flush and immediate commits right after the
 * call. The last test points dasu.db.port at a closed port to show results stay buffered until a
 * later flush.
 */
package edu.melvatix.dasu.stats;

import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.*;
import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2.TraceEntry;
import edu.melvatix.dasu.measurement.TestType;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.util.PluginInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.*;
import java.util.*;

import org.gudy.azureus2.host.HostPluginInterface;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.junit.jupiter.api.*;

/**
 * Statistics' commit paths against the real database: results are buffered through Statistics,
 * committed, and the rows read back with plain JDBC.
 */
class StatisticsCommitTest {
	static final String PEER = "198.51.100.7", ROUTER = "203.0.113.1";
	/**
	 * The Utilities proxy reads this on every getPublicAddress call, so a test changes the
	 * reported address by assigning it.
	 */
	static volatile String publicIp = "192.0.2.10";
	static Statistics stats;
	static Connection db;

	@BeforeAll
	static void setUp() throws Exception {
		MainGeneric.getProperties().load(StatManager.class.getResourceAsStream("/dasu.properties.default"));
		// A host whose public address the test sets; its timers are the stand-in host's.
		Utilities real = new HostPluginInterface(new Properties(), new File("target"), null, null).getUtilities();
		Utilities utils = (Utilities) Proxy.newProxyInstance(Utilities.class.getClassLoader(),
				new Class<?>[] { Utilities.class }, (p, m, a) -> m.getName().equals("getPublicAddress")
						? InetAddress.getByName(publicIp) : m.invoke(real, a));
		// The PluginInterface proxy answers only getUtilities and returns null for any other
		// method.
		PluginInterface pi = (PluginInterface) Proxy.newProxyInstance(PluginInterface.class.getClassLoader(),
				new Class<?>[] { PluginInterface.class }, (p, m, a) -> m.getName().equals("getUtilities") ? utils : null);
		set(Main.class, null, "pi_az", pi);
		set(MainGeneric.class, null, "shuttingDown", false);
		// No periodic flush during the tests
		DasuConfiguration.getInstance().setDbUpdateFreqSec(3600);
		// One Statistics instance and one query connection serve every test in the class.
		stats = Statistics.getInstance();
		db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
	}

	@Test
	@SuppressWarnings("unchecked")
	void flushCommitsBufferedResults() throws Exception {
		// nanoTime gives a time unique to this run, used as the key in each WHERE clause; task is
		// its remainder modulo 1000000.
		long t = System.nanoTime();
		int task = (int) (t % 1000000);
		stats.addPingResultDasu(publicIp, PEER, 12.5, t, 1, task);
		stats.addHttpResultDasu(new FactHttpProbeResult("http://localhost/" + t, 100, 2.5, 4096, t, task));
		stats.addRSTStatResult(new RSTStat(7, PEER, t, 3));
		FactTraceResult tr = new FactTraceResult(publicIp, PEER, t, task);
		// The hop answered by ROUTER fills all three router and rtt slots through hop(), which is
		// why router1, router3 and rtt1 match below.
		tr.entries.add(hop(1, ROUTER));
		tr.entries.add(hop(-1, "*"));	// of the unanswered hops at the end, only the first is stored
		tr.entries.add(hop(-1, "*"));
		stats.addTraceRouteResult(tr);
		// Data transfers are put straight into the private list, with source and destination taken
		// from the peerMap entries of the two addresses.
		DataTransferEvent dte = new DataTransferEvent();
		dte.time = t;
		dte.source = Statistics.peerMap.get(publicIp);
		dte.dest = dte.current = Statistics.peerMap.get(PEER);
		((List<DataTransferEvent>) field("dataTransferResults").get(null)).add(dte);
		((Set<Exception>) field("errors").get(stats)).add(new Exception("boom " + t));
		// A single flush writes every buffered kind at once.
		stats.flush();

		// Ids are read back from peerips so the rows' foreign keys can be matched.
		int me = id("peerips", "ip", publicIp), peer = id("peerips", "ip", PEER);
		assertEquals(1, count("pings WHERE time=? AND sourceid=? AND destid=? AND rtt=12.5", t, me, peer));
		assertEquals(1, count("httpresults WHERE time=? AND peerid=? AND urlid=?", t, me,
				id("urlids", "url", "http://localhost/" + t)));
		assertEquals(1, count("rststats WHERE time=? AND peerid=? AND selfid=? AND numrst=3", t, peer, me));
		assertEquals(1, count("datatransfers WHERE time=? AND sourceid=? AND destid=?", t, me, peer));
		assertEquals(1, count("errors WHERE error LIKE ?", "%boom " + t + "%"));
		// lastindex = 1 and two tracehops rows: the answered hop plus the first of the trailing
		// unanswered ones.
		assertEquals(1, count("traces WHERE time=? AND sourceid=? AND destid=? AND lastindex=1", t, me, peer));
		int router = id("routerips", "ip", ROUTER);
		assertEquals(2, count("tracehops h JOIN traces t ON h.traceid=t.id WHERE t.time=?", t));
		assertEquals(1, count("tracehops h JOIN traces t ON h.traceid=t.id WHERE t.time=? AND router1=? AND router3=? "
				+ "AND rtt1=1", t, router, router));
	}

	@Test
	void immediateCommitsStoreRows() throws Exception {
		long t = System.nanoTime();
		// Each call below writes at once, so no flush comes before the checks.
		stats.addSpeedTestResult(new FactSpeedTestResult(TestType.AZUREUS_DL, t, 500, 60, false, null, true));
		stats.addUpnpTestResult(new FactUpnpTestResult(6881, "TCP", true, t));
		FactNdtProbeResult ndt = new FactNdtProbeResult();
		ndt.time = t;
		ndt.server = "ndt.localhost";
		stats.addNdtResultDasu(ndt);
		stats.commitUserComments("1, 2", "slow " + t);
		stats.commitTask((int) (t % 1000000));
		stats.commitIspInfo("192.0.2.0/24", "isp " + t);
		stats.commitInterference("RST", t);
		stats.commitInterferenceEvent("DROP", t, 5L, 10L, 1.5f);

		int me = id("peerips", "ip", publicIp);
		assertEquals(1, count("speedtests WHERE time=? AND peerid=? AND direction='d' AND encryption=1", t, me));
		assertEquals(1, count("upnptests WHERE time=? AND peerid=? AND port=6881 AND success=1", t, me));
		assertEquals(1, count("ndtresults WHERE time=? AND peerid=? AND server='ndt.localhost'", t, me));
		assertEquals(1, count("userreports WHERE peerid=? AND comment=?", me, "slow " + t));
		assertEquals(1, count("tasks WHERE peerid=? AND taskid=?", me, (int) (t % 1000000)));
		assertEquals(1, count("ispinfo WHERE peerid=? AND ispname=?", me, "isp " + t));
		assertEquals(1, count("interference WHERE peerid=? AND time=?", me, t));
		// droppedto holds the second long passed, 10.
		assertEquals(1, count("interferenceevents WHERE peerid=? AND time=? AND droppedto=10", me, t));
	}

	@Test
	void startRegistersAddressAndReportsItsChange() throws Exception {
		publicIp = "192.0.2.20";
		// start registers the current address; after publicIp changes, running StatManager's timer
		// tick by hand must record an ipchanges row from the old id to the new one.
		StatManager.start();
		Field self = StatManager.class.getDeclaredField("self");
		self.setAccessible(true);
		int before = id("peerips", "ip", publicIp);
		assertTrue(before > 0);
		publicIp = "192.0.2.21";
		((StatManager) self.get(null)).perform(null);
		assertTrue(count("ipchanges WHERE oldid=? AND newid=?", before, id("peerips", "ip", publicIp)) > 0);
		// Puts back the address the other tests expect.
		publicIp = "192.0.2.10";
	}

	@Test
	void peerAddedForLookupGetsItsId() throws Exception {
		// The last octet varies with nanoTime, so the peer is usually new to the table.
		String peer = "198.18.0." + (System.nanoTime() % 200 + 1);
		stats.addPeerForLookup(peer);
		int peerId = stats.getPeerId(peer);
		assertTrue(peerId > 0);
		// getPeerId must return the same id the database holds for the address.
		assertEquals(id("peerips", "ip", peer), peerId);
	}

	@Test
	void databaseDownKeepsResultsBuffered() throws Exception {
		Properties settings = MainGeneric.getProperties();
		long t = System.nanoTime();
		assertTrue(stats.getSelfId() > 0);	// the source's id is known; the new peer's is not
		// The reporter is flushed before the port moves to a closed one, so every commit after it
		// fails.
		MainGeneric.getReporter().flush();
		try (ServerSocket s = new ServerSocket(0)) {
			settings.setProperty("dasu.db.port", s.getLocalPort() + "");
		}
		try {
			stats.addPingResultDasu(publicIp, "198.51.100." + (t % 200), 1.0, t, 1, 0);
			stats.commitTask(1);
			stats.flush();
			stats.perform(null);	// the timer's tick keeps them too
		} finally {
			settings.setProperty("dasu.db.port", "3306");
		}
		// Nothing was written while the database was unreachable; once the port is back, a flush
		// writes the kept ping.
		assertEquals(0, count("pings WHERE time=?", t));
		stats.flush();
		assertEquals(1, count("pings WHERE time=?", t));
	}

	/** A hop answered by one router: the other two slots repeat it. */
	static TraceEntry hop(float rtt, String router) {
		// All three rtt slots get the same value, while only router[0] is set here.
		TraceEntry e = new TraceEntry();
		e.rtt = new float[] { rtt, rtt, rtt };
		e.router[0] = router;
		e.numRouters = 1;
		return e;
	}

	static int id(String table, String column, String value) throws SQLException {
		// Returns -1 when no row holds the value, else its id; the value is bound, but the table
		// and column are pasted into the SQL.
		return count(table + " WHERE " + column + "=?", value) == 0 ? -1
				: query("SELECT id FROM " + table + " WHERE " + column + "=?", value);
	}

	static int count(String from, Object... values) throws SQLException {
		return query("SELECT COUNT(*) FROM " + from, values);
	}

	static int query(String sql, Object... values) throws SQLException {
		// Binds the values in order and returns the first column of the first row, which COUNT
		// always yields and the id query yields after a positive count.
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	static Field field(String name) throws Exception {
		// The private Statistics field is made accessible; callers pass null for static fields and
		// stats for instance ones.
		Field f = Statistics.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		// Sets a possibly private field, with null as the object for statics.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
