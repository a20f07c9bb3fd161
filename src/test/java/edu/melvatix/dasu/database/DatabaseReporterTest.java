package edu.melvatix.dasu.database;

import static org.junit.jupiter.api.Assertions.*;

import edu.melvatix.dasu.MainGeneric;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.*;

/**
 * The reporter's ids and connection against the real database, and with the database down.
 */
class DatabaseReporterTest {
	static Properties settings = MainGeneric.getProperties();
	DatabaseReporter r = new DatabaseReporter();

	@BeforeAll
	static void load() throws Exception {
		settings.load(DatabaseReporter.class.getResourceAsStream("/dasu.properties.default"));
	}

	@AfterEach
	void up() {
		r.flush();
		settings.setProperty("dasu.db.port", "3306");
	}

	@Test
	void idsAreMadeOnceAndInBatches() {
		String v = "uuid-" + System.nanoTime();
		int id = r.makeId("uuids", "uuid", v);
		assertTrue(id > 0);
		assertEquals(id, r.makeId("uuids", "uuid", v));
		assertNotEquals(id, r.makeId("uuids", "uuid", v.toUpperCase()));
		Map<String, Integer> ids = r.makeIdBatch("uuids", "uuid", Arrays.asList(v, v + "b", v + "c"));
		assertEquals(3, ids.size());
		assertEquals(id, ids.get(v));
		assertEquals(ids.get(v + "c"), r.makeId("uuids", "uuid", v + "c"));
	}

	@Test
	void extendedConnectionOutlivesDisconnect() throws Exception {
		r.setExtendedConnection(true);
		assertTrue(r.connect());
		down();
		r.disconnect();
		assertTrue(r.insertTask(-1, 0, -1), "the open connection is still used");
		r.setExtendedConnection(false);
		r.disconnect();
		assertFalse(r.canConnect());
	}

	@Test
	void nothingThrowsWithTheDatabaseDown() throws Exception {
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
		try (ServerSocket s = new ServerSocket(0)) {
			settings.setProperty("dasu.db.port", s.getLocalPort() + "");
		}
	}
}
