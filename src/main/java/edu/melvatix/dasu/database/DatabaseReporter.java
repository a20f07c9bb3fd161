package edu.melvatix.dasu.database;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;
import edu.melvatix.dasu.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stores the results Statistics commits in the results database (MariaDB over JDBC), whose address,
 * name, user and password are the dasu.db.* settings. Every row is written when its method is
 * called. Nothing throws past this class: a call that cannot reach the database, or whose row the
 * database refuses, returns false (or -1), so the caller keeps the result buffered for a later try.
 */
public class DatabaseReporter {
	/** Most values one makeIdBatch call sends; the caller asks again for the rest. */
	private static final int MAX_BATCH = 500;

	private Connection conn = null;
	/** While true, disconnect leaves the connection open for the next commit. */
	private boolean extended = false;

	/**
	 * True when the database answers. An open connection counts; otherwise one is opened and,
	 * outside an extended connection, closed again.
	 */
	public synchronized boolean canConnect() {
		if (conn != null) {
			return true;
		}
		if (!connect()) {
			return false;
		}
		disconnect();
		return true;
	}

	/**
	 * Opens the connection unless one is open. The other methods open it themselves when needed.
	 * 
	 * @return true when a connection is open
	 */
	public synchronized boolean connect() {
		if (conn != null) {
			return true;
		}
		Properties settings = MainGeneric.getProperties();
		if (settings == null) {
			settings = new Properties();
		}
		String url = "jdbc:mariadb://" + settings.getProperty("dasu.db.host", "localhost") + ":"
				+ settings.getProperty("dasu.db.port", "3306") + "/" + settings.getProperty("dasu.db.name", "dasu");
		Properties info = new Properties();
		info.setProperty("user", settings.getProperty("dasu.db.user", "dasu"));
		info.setProperty("password", settings.getProperty("dasu.db.password", ""));
		info.setProperty("connectTimeout", "5000");
		info.setProperty("socketTimeout", DasuConfiguration.getInstance().getReportingTimeout() * 1000 + "");
		try {
			// The driver is used directly: DriverManager does not see drivers of a plug-in's class loader.
			conn = new org.mariadb.jdbc.Driver().connect(url, info);
		} catch (Exception e) {
			conn = null;
		}
		return conn != null;
	}

	/**
	 * Closes the connection, except while the connection is extended.
	 */
	public synchronized void disconnect() {
		if (!extended) {
			close();
		}
	}

	/**
	 * Between true and false, one connection serves all the commits: disconnect leaves it open.
	 * After false, the caller's disconnect closes it.
	 */
	public synchronized void setExtendedConnection(boolean extended) {
		this.extended = extended;
	}

	/**
	 * Ends an extended connection and closes it. Rows are stored as they are inserted, so nothing
	 * else is held here.
	 */
	public synchronized void flush() {
		extended = false;
		close();
	}

	/**
	 * @return the id of value in the id table, storing the value first when it is absent; -1 on
	 *         failure
	 */
	public synchronized int makeId(String table, String column, String value) {
		if (value == null) {
			return -1;
		}
		LinkedList<String> values = new LinkedList<String>();
		values.add(value);
		Map<String, Integer> ids = makeIdBatch(table, column, values);
		Integer id = (ids == null) ? null : ids.get(value);
		return (id == null) ? -1 : id;
	}

	/**
	 * makeId for many values in one statement. At most MAX_BATCH values are sent; the ones not in
	 * the result are left for another call.
	 * 
	 * @return each stored value with its id, or null when the database failed or no value could be
	 *         sent
	 */
	public synchronized Map<String, Integer> makeIdBatch(String table, String column, List<String> values) {
		// The names go into the SQL text, so only plain lower-case names pass.
		if (!table.matches("[a-z]+") || !column.matches("[a-z]+")) {
			return null;
		}
		LinkedList<String> batch = new LinkedList<String>();
		for (String v : values) {
			if (v != null && batch.size() < MAX_BATCH) {
				batch.add(v);
			}
		}
		// Nothing storable (only nulls): a failure, so the caller stops asking.
		if (batch.isEmpty()) {
			return null;
		}
		Map<String, Integer> ids = new HashMap<String, Integer>();
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + column + ") VALUES (?)");
		for (int i = 1; i < batch.size(); i++) {
			sql.append(",(?)");
		}
		// Values already present are "updated" to themselves, so RETURNING gives their ids too.
		sql.append(" ON DUPLICATE KEY UPDATE " + column + " = VALUES(" + column + ") RETURNING id, " + column);
		if (!connect()) {
			return null;
		}
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			int i = 1;
			for (String v : batch) {
				ps.setString(i++, v);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.put(rs.getString(2), rs.getInt(1));
				}
			}
			return ids;
		} catch (Exception e) {
			failed(e);
			return null;
		}
	}

	public boolean insertPingResultDasu(int sourceId, int destId, double rtt, long time, int destType, int taskId) {
		return insert("pings", "sourceid, destid, rtt, time, desttype, taskid",
				sourceId, destId, rtt, time, destType, taskId) != -1;
	}

	public boolean insertHttpResultDasu(int peerId, int urlId, long downloadDuration, double downloadSpeed,
			long time, long noBytes, int taskId) {
		return insert("httpresults", "peerid, urlid, downloadduration, downloadspeed, time, nobytes, taskid",
				peerId, urlId, downloadDuration, downloadSpeed, time, noBytes, taskId) != -1;
	}

	public boolean insertNdtResultDasu(int peerId, String osName, String osArch, String osVer, String javaVer,
			String javaVendor, String server, double c2sRate, double s2cRate, double mylink, int mismatch,
			double avgrtt, int packetSize, int pktsRetrans, int dupAcksIn, int sacksRcvd, int stalledTimes,
			double idlePct, int c2sQueuing, int s2cQueuing, double s2cQueuingPct, double receiverLimitedPct,
			double senderLimitedPct, double networkLimitedPct, int rfc2018, int rfc896, int rfc3168,
			int rfc1323TimeStamping, int rfc1323WindowScaling, int serverScaling, int clientScaling,
			int serverFirewalled, int clientFirewalled, double networkLimit, double serverBuffer,
			double serverThroughputLimit, double clientBuffer, double clientThroughputLimit, long time,
			int failed, String errorMsg) {
		return insert("ndtresults", "peerid, osname, osarch, osver, javaver, javavendor, server, c2srate, s2crate, "
				+ "mylink, mismatch, avgrtt, packetsize, pktsretrans, dupacksin, sacksrcvd, stalledtimes, idlepct, "
				+ "c2squeuing, s2cqueuing, s2cqueuingpct, receiverlimitedpct, senderlimitedpct, networklimitedpct, "
				+ "rfc2018, rfc896, rfc3168, rfc1323timestamping, rfc1323windowscaling, serverscaling, clientscaling, "
				+ "serverfirewalled, clientfirewalled, networklimit, serverbuffer, serverthroughputlimit, "
				+ "clientbuffer, clientthroughputlimit, time, failed, errormsg",
				peerId, osName, osArch, osVer, javaVer, javaVendor, server, c2sRate, s2cRate, mylink, mismatch,
				avgrtt, packetSize, pktsRetrans, dupAcksIn, sacksRcvd, stalledTimes, idlePct, c2sQueuing,
				s2cQueuing, s2cQueuingPct, receiverLimitedPct, senderLimitedPct, networkLimitedPct, rfc2018,
				rfc896, rfc3168, rfc1323TimeStamping, rfc1323WindowScaling, serverScaling, clientScaling,
				serverFirewalled, clientFirewalled, networkLimit, serverBuffer, serverThroughputLimit,
				clientBuffer, clientThroughputLimit, time, failed, errorMsg) != -1;
	}

	/**
	 * @param direction 'd' for a download test, 'u' for an upload test
	 */
	public boolean insertSpeedTestResult(int peerId, long time, int downloadSpeed, int uploadSpeed,
			int encryption, char direction) {
		return insert("speedtests", "peerid, time, downloadspeed, uploadspeed, encryption, direction",
				peerId, time, downloadSpeed, uploadSpeed, encryption, String.valueOf(direction)) != -1;
	}

	public boolean insertUpnpTestResult(int peerId, long time, int port, String protocol, int success) {
		return insert("upnptests", "peerid, time, port, protocol, success",
				peerId, time, port, protocol, success) != -1;
	}

	public boolean insertRSTStat(int peerId, int selfId, long downloadId, int numRst, long time, int type,
			int port, String client, String source, int isSeed, int amSeed, int numSeeds, int numPeers) {
		return insert("rststats", "peerid, selfid, downloadid, numrst, time, type, port, client, source, "
				+ "isseed, amseed, numseeds, numpeers", peerId, selfId, downloadId, numRst, time, type, port,
				client, source, isSeed, amSeed, numSeeds, numPeers) != -1;
	}

	/**
	 * @return the new trace's id, which its hops refer to; -1 when it was not stored
	 */
	public long insertTraceEntry(int sourceId, int destId, long time, int lastIndex, int taskId) {
		return insert("traces", "sourceid, destid, time, lastindex, taskid", sourceId, destId, time, lastIndex,
				taskId);
	}

	/**
	 * Stores one hop of a trace; hops are stored in order, so the row ids keep the hop order.
	 * 
	 * @param routerIds the id of each of the (up to three) routers that answered, -1 when unknown
	 */
	public boolean insertTraceEntryData(long entryId, int[] routerIds, DasuTraceRouteModuleV2.TraceEntry te) {
		return insert("tracehops", "traceid, router1, router2, router3, rtt1, rtt2, rtt3, numrouters",
				entryId, routerIds[0], routerIds[1], routerIds[2], te.rtt[0], te.rtt[1], te.rtt[2],
				te.numRouters) != -1;
	}

	public boolean insertDataTransferResult(long time, int experimentId, int type, long size, int sourceId,
			int destId, int currentId, int raceResultPrimary, int raceResultSecondary) {
		return insert("datatransfers", "time, experimentid, type, size, sourceid, destid, currentid, "
				+ "raceprimary, racesecondary", time, experimentId, type, size, sourceId, destId, currentId,
				raceResultPrimary, raceResultSecondary) != -1;
	}

	public boolean insertUserReports(int peerId, String downloadIds, String comment) {
		return insert("userreports", "peerid, downloadids, comment", peerId, downloadIds, comment) != -1;
	}

	public boolean insertTask(int peerId, long time, int taskId) {
		return insert("tasks", "peerid, time, taskid", peerId, time, taskId) != -1;
	}

	public boolean insertIspInfo(int peerId, String prefix, String ispName) {
		return insert("ispinfo", "peerid, prefix, ispname", peerId, prefix, ispName) != -1;
	}

	public boolean insertInterference(int peerId, String type, Long time) {
		return insert("interference", "peerid, type, time", peerId, type, time) != -1;
	}

	public boolean insertInterferenceEvent(int peerId, String type, Long time, Long downloadId, Long droppedTo,
			float mean) {
		return insert("interferenceevents", "peerid, type, time, downloadid, droppedto, mean",
				peerId, type, time, downloadId, droppedTo, mean) != -1;
	}

	/**
	 * Stores the error's stack trace with this client's uuid id and the time.
	 */
	public boolean reportError(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return insert("errors", "uuidid, time, error", DasuConfiguration.getInstance().getUUIDid(),
				Util.currentGMTTime(), trace.toString()) != -1;
	}

	/**
	 * Records that the public address changed; each id is a peerips id, -1 when unknown.
	 */
	public boolean reportIpChange(int oldId, int newId, int localId, long time) {
		return insert("ipchanges", "oldid, newid, localid, time", oldId, newId, localId, time) != -1;
	}

	/**
	 * Inserts one row.
	 * 
	 * @return the new row's id, or -1 when it was not stored
	 */
	private synchronized long insert(String table, String columns, Object... values) {
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + columns + ") VALUES (?");
		for (int i = 1; i < values.length; i++) {
			sql.append(", ?");
		}
		sql.append(")");
		if (!connect()) {
			return -1;
		}
		try (PreparedStatement ps = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		} catch (Exception e) {
			failed(e);
			return -1;
		}
	}

	/**
	 * Logs a failed statement and drops the connection if it broke, so the next call opens a new one.
	 */
	private void failed(Exception e) {
		System.err.println("DatabaseReporter: " + e);
		try {
			if (conn != null && !conn.isValid(2)) {
				close();
			}
		} catch (SQLException ignored) {
			close();
		}
	}

	private void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ignored) {
			}
			conn = null;
		}
	}
}
