/*
 * Exercises DatabaseReporter against the MariaDB database dasu on localhost:3306. It checks the id
 * a first plug-in start stores for its uuid, and that each value gets one id, singly or in
 * batches. It also checks how an extended connection survives a disconnect, and that every
 * reporter call returns a failure value instead of throwing when the database cannot be reached.
 * Each test reloads the default properties first. down() points dasu.db.port at a closed port, and
 * the after-each step flushes the reporter and sets the port back to 3306.
 */
package edu.melvatix.dasu.database;

import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainTest;
import edu.melvatix.dasu.MainGeneric;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.sql.*;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.gudy.azureus2.host.Launcher;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporter against the real database: the uuid of a first start, ids, the connection, and
 * the database down.
 */
class DatabaseReporterTest {
	/**
	 * JUnit builds a new instance per test method, so each test gets its own reporter; up()
	 * flushes it afterwards.
	 */
	DatabaseReporter r = new DatabaseReporter();

	@BeforeEach
	void load() throws Exception {
		// Reloading the defaults replaces any setting a previous test changed, since
		// Properties.load overwrites the keys it reads.
		MainGeneric.getProperties().load(DatabaseReporter.class.getResourceAsStream("/dasu.properties.default"));
	}

	@AfterEach
	void up() {
		r.flush();
		// Puts back the port that down() replaced; otherwise later code in the same JVM would keep
		// hitting the closed port until the next reload.
		MainGeneric.getProperties().setProperty("dasu.db.port", "3306");
	}

	@Test
	void firstStartStoresTheUuid(@TempDir File dir) throws Exception {
		File pluginDir = new File(dir, "plugin");
		Launcher launcher = MainTest.start(pluginDir, "");
		try {
			// The id a first start got for its uuid must be a positive database id.
			int id = DasuConfiguration.getInstance().getUUIDid();
			assertTrue(id > 0);
			// Cross-checks with a separate JDBC connection that the uuids row for this uuid
			// carries the same id.
			try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/dasu", "dasu", "dasu");
					PreparedStatement ps = db.prepareStatement("SELECT id FROM uuids WHERE uuid=?")) {
				ps.setString(1, DasuConfiguration.getInstance().getUUID());
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals(id, rs.getInt(1));
			}
			Properties saved = new Properties();
			// The first file in the plug-in directory whose name starts with dasu.properties is
			// read; the id must also be saved there, as text, under dasu.UUIDid.
			File[] files = pluginDir.listFiles((d, name) -> name.startsWith("dasu.properties"));
			try (FileInputStream in = new FileInputStream(files[0])) {
				saved.load(in);
			}
			assertEquals(id + "", saved.getProperty("dasu.UUIDid"));
		} finally {
			// Closing in finally stops the plug-in even when an assertion above fails.
			launcher.close();
		}
	}

	@Test
	void idsAreMadeOnceAndInBatches() {
		// nanoTime makes the value new to the table on each run, so the first makeId has to insert
		// it.
		String v = "uuid-" + System.nanoTime();
		int id = r.makeId("uuids", "uuid", v);
		assertTrue(id > 0);
		// A second call for the same value returns the existing id, while a value differing only
		// in case gets a different id.
		assertEquals(id, r.makeId("uuids", "uuid", v));
		assertNotEquals(id, r.makeId("uuids", "uuid", v.toUpperCase()));
		// The batch mixes the existing value with two new ones and maps each to its id; the single
		// call for v + "c" must then find the id the batch inserted.
		Map<String, Integer> ids = r.makeIdBatch("uuids", "uuid", Arrays.asList(v, v + "b", v + "c"));
		assertEquals(3, ids.size());
		assertEquals(id, ids.get(v));
		assertEquals(ids.get(v + "c"), r.makeId("uuids", "uuid", v + "c"));
	}

	@Test
	void extendedConnectionOutlivesDisconnect() throws Exception {
		// With the extended connection on, disconnect leaves the open connection in place, so
		// insertTask still succeeds after down() moved the port away.
		r.setExtendedConnection(true);
		assertTrue(r.connect());
		down();
		r.disconnect();
		assertTrue(r.insertTask(-1, 0, -1), "the open connection is still used");
		// Turned off again, disconnect closes the connection, and a fresh attempt hits the closed
		// port.
		r.setExtendedConnection(false);
		r.disconnect();
		assertFalse(r.canConnect());
	}

	@Test
	void nothingThrowsWithTheDatabaseDown() throws Exception {
		// Every call must report failure through its return value: -1 for the ids and the trace
		// entry, null for the batch and false for the rest.
		down();
		assertFalse(r.canConnect());
		assertFalse(r.connect());
		assertEquals(-1, r.makeId("peerips", "ip", "192.0.2.1"));
		assertNull(r.makeIdBatch("peerips", "ip", Arrays.asList("192.0.2.1")));
		assertEquals(-1, r.insertTraceEntry(1, 2, 3, 0, 0));
		assertFalse(r.insertPingResultDasu(1, 2, 1.0, 0, 1, 0));
		assertFalse(r.reportError(new Exception("down")));
		assertFalse(r.reportIpChange(1, 2, 3, 0));
	}

	static void down() throws Exception {
		// Binding port 0 yields a free port, which is closed again on leaving the try, so
		// connections to it are refused while the setting points there.
		try (ServerSocket s = new ServerSocket(0)) {
			MainGeneric.getProperties().setProperty("dasu.db.port", s.getLocalPort() + "");
		}
	}
}
