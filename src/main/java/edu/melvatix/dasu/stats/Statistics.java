package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.database.DatabaseReporter;
import edu.melvatix.dasu.drools.FactHttpProbeResult;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.measurement.DasuTraceRouteModuleV2;
import edu.melvatix.dasu.measurement.TestType;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Statistics implements ITimerEventPerformer {
	private static Statistics self;
	/**
	 * Each name maps to a local index equal to the map's size at insertion, giving 0, 1, 2, ...
	 * The matching *Ids map turns that index into the database id. Indices are only unique while
	 * nothing is removed, and stop() clears both levels together.
	 */
	protected static final HashMap<String, Integer> peerMap = new HashMap<String, Integer>(); // shared between peers & peerId
	private static final HashMap<String, Integer> peerClientMap = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> routerMap = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> urlMap = new HashMap<String, Integer>();

	private final static int MAX_TRACE_RESULTS = 100;
	private final static int MAX_PING_RESULTS = 100;
	private final static int MAX_HTTP_RESULTS = 10;
	/**
	 * With a capacity of 1, every speed test and UPnP result is committed as soon as it is added.
	 */
	private final static int MAX_TEST_RESULTS = 1;
	private final static int MAX_RSTSTAT_RESULTS = 50;

	private final long UPDATE_INTERVAL;

	private boolean DEBUG = false;

	private static HashSet<String> edges;

	/** Small buffer for storing Dasu style ping measurements */
	private static HashSetCache<PingResultDasu> pingResultsDasu;
	/** Small buffer for storing dasu style http measurements */
	private static HashSetCache<FactHttpProbeResult> httpResultsDasu;
	/** Small buffer for storing dasu style speed test results */
	private static HashSetCache<FactSpeedTestResult> speedTestResults;
	/** Small buffer for storing dasu style upnp test results */
	private static HashSetCache<FactUpnpTestResult> upnpTestResults;
	
	private static HashSetCache<RSTStat> RSTStatResults;
	
	/** Small buffer for storing data transfers */
	private static LinkedList<DataTransferEvent> dataTransferResults;

	
	private static Set<String> peers;
	/** Small buffers for storing raw traceroute information **/
	private static HashSetCache<FactTraceResult> traceResults;

	/** Edge Rtts! */
	private static HashMap<String, Pair<String, Double>> edgePings = new HashMap<String, Pair<String, Double>>();

	private static DatabaseReporter db = null;

	private static Random r = new Random();

	private static Map<Integer, Integer> peerIds;

	private static Map<Integer, Integer> peerClientIds;

	private static Map<Integer, Integer> routerIds;

	private static Map<Integer, Integer> urlIds;
	/** Set of unreported errors from the system **/
	private HashSetCache<Exception> errors;

	/** Private fields for dealing with the internal timer **/
	private int selfId = -1;
	private ITimer timer;
	private Boolean isDumpingStats = false;

	/**
	 * All buffers and id maps are static but rebuilt here. After stop() clears self, the next
	 * getInstance starts from empty buffers.
	 */
	private Statistics() {
		// stop() sets r to null, so a fresh instance must recreate it.
		if (r == null) {
			r = new Random();
		}

		// components needed for the p-tree model
		Statistics.edges = new HashSet<String>();

	
		// router ptree stuff
		Statistics.peers = Collections.synchronizedSet(new HashSet<String>());
		Statistics.traceResults = new HashSetCache<FactTraceResult>(
				MAX_TRACE_RESULTS);
		Statistics.pingResultsDasu = new HashSetCache<PingResultDasu>(
				MAX_PING_RESULTS);

		Statistics.httpResultsDasu = new HashSetCache<FactHttpProbeResult>(
				MAX_HTTP_RESULTS);
		Statistics.speedTestResults = new HashSetCache<FactSpeedTestResult>(
				MAX_TEST_RESULTS);
		Statistics.upnpTestResults = new HashSetCache<FactUpnpTestResult>(
				MAX_TEST_RESULTS);
		Statistics.RSTStatResults = new HashSetCache<RSTStat>(
				MAX_RSTSTAT_RESULTS);
		Statistics.peerIds = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		Statistics.routerIds = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		Statistics.peerClientIds = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		Statistics.urlIds = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		this.errors = new HashSetCache<Exception>();

		// Load the update interval
		UPDATE_INTERVAL = DasuConfiguration.getInstance().getDbUpdateFreqSec() * 1000;

		// Setup an update timer
		this.timer = MainGeneric.createTimer("OnoStatistics");
		this.timer.addPeriodicEvent(UPDATE_INTERVAL, this);
		/** Set of buffers for data transfer results (end transfer and race statistics) **/
		dataTransferResults = new LinkedList<DataTransferEvent>();

	}

	/**
	 * Synchronized so concurrent first callers share one instance and one periodic timer.
	 */
	public synchronized static Statistics getInstance() {
		if (self == null) {
			self = new Statistics();
		}
		return self;
	}

	/**
	 * Method to add a peer client to the index
	 */
	private boolean addPeerClient(String peerClient) {
		// The connectivity check happens only on the first call, while db is still null. Later
		// calls go straight to the id lookup.
		if (db == null) {
			db = MainGeneric.getReporter();
			if (!MainGeneric.getReporter().canConnect()) {
				return false;
			}
		}
		synchronized (peerClientMap) {
			if (peerClientMap.get(peerClient) == null) {
				peerClientMap.put(peerClient, peerClientMap.size());
			}

			int p = peerClientMap.get(peerClient);
			// check to see if the map value exists in the db.
			if (!peerClientIds.containsKey(p)) {
				// add to db
				MainGeneric.getReporter().connect();
				int peerClientId = MainGeneric.getReporter().makeId(
						"peerclients", "name", peerClient);
				// On failure the local index stays assigned without a database id, so
				// batchProcessIds can resolve it later.
				if (peerClientId == -1) {
					MainGeneric.getReporter().disconnect();
					return false;
				}
				MainGeneric.getReporter().disconnect();
				// update map
				peerClientIds.put(p, peerClientId);
			}
			return true;
		}
	}

	/**
	 * Method to add a peer to the index
	 */
	public boolean addPeer(String peer) {
		if (db == null) {
			db = MainGeneric.getReporter();
			if (!MainGeneric.getReporter().canConnect()) {
				return false;
			}
		}
		synchronized (peerMap) {

			if (peerMap.get(peer) == null) {
				peerMap.put(peer, peerMap.size());
			}

			int p = peerMap.get(peer);
			// check to see if the map value exists in the db.
			if (!peerIds.containsKey(p)) {
				// add to db
				// TODO: Why do I connect and disconnect here?
				MainGeneric.getReporter().connect();
				int peerId = MainGeneric.getReporter().makeId("peerips", "ip",
						peer);
				// On failure the local index stays assigned without a database id, so
				// batchProcessIds can resolve it later.
				if (peerId == -1) {
					MainGeneric.getReporter().disconnect();
					return false;
				}
				MainGeneric.getReporter().disconnect();
				// update map
				peerIds.put(p, peerId);
			}
		}
		// False when the address was already in the local set, even though its database id may be
		// known.
		return peers.add(peer); // add to local hashset
	}

	/**
	 * Method to add a given URL to the index
	 */
	private boolean addUrl(String url) {
		if (db == null) {
			db = MainGeneric.getReporter();
			if (!MainGeneric.getReporter().canConnect()) {
				return false;
			}
		}

		synchronized (urlMap) {
			if (urlMap.get(url) == null) {
				urlMap.put(url, urlMap.size());
			}

			int p = urlMap.get(url);
			// check to see if the map value exists in the db.
			if (!urlIds.containsKey(p)) {
				// add to db
				MainGeneric.getReporter().connect();
				int urlId = MainGeneric.getReporter().makeId("urlids", "url",
						url);
				if (urlId == -1) {
					MainGeneric.getReporter().disconnect();
					return false;
				}
				MainGeneric.getReporter().disconnect();
				// update map
				urlIds.put(p, urlId);
			}
			return true;
		}
	}

	/**
	 * Utility function to grab the string associated with an ID
	 */
	private String getString(HashMap<String, Integer> map, int id) {
		synchronized (map) {
			for (Map.Entry<String, Integer> e : map.entrySet()) {
				if (e.getValue().equals(id)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * @return the total number of ISPs in the dataset.
	 */
	public int getNumEdges() {
		return edges.size();
	}

	public HashSet<String> getEdgeSet() {
		return edges;
	}

	/**
	 * Code to send appropriate stats to the stats server.
	 */
	public void flush() {

		if (DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase()) {
			MainGeneric.getReporter().setExtendedConnection(true);
		
			commitPingsDasu();
			commitHttpDasu();
			commitDataTransfers();
			commitUpnpTest();
			commitSpeedTest();
			commitRSTStat();
			reportTraces();
			commitErrors();
			MainGeneric.getReporter().setExtendedConnection(false);
			

		}
		MainGeneric.getReporter().disconnect();
	}

	/**
	 * Method to buffer a Dasu ping result
	 */
	public void addPingResultDasu(String sourceIp, String destIp, Double rtt, long time,
			int destType, int taskId) {

		PingResultDasu pr = new PingResultDasu(sourceIp, destIp,
				rtt.doubleValue(), time, destType, taskId);
		// Registers the addresses in the local index, as addRSTStatResult does, so commitPingsDasu
		// finds their keys instead of sharing the null key among unregistered addresses.
		synchronized (peerMap) {
			if (!peerMap.containsKey(sourceIp))
				peerMap.put(sourceIp, peerMap.size());
			if (destType == 1 && !peerMap.containsKey(destIp))
				peerMap.put(destIp, peerMap.size());
		}
		if (DEBUG) {
			System.out.println("AddPingResultDasu destIp: " + destIp + " sourceIp: " + sourceIp
					+ " rtt: " + rtt + " time: " + time + ";" + " destType: "
					+ destType + ";" + "taskId: " + taskId);
		}
		synchronized (pingResultsDasu) {
			pingResultsDasu.add(pr);
		}
		// commit once the buffer is full
		synchronized (pingResultsDasu) {
			if (pingResultsDasu.size() >= MAX_PING_RESULTS) {
				commitPingsDasu();
			}
		}
	}

	public void addHttpResultDasu(FactHttpProbeResult httpResult) {
		if (DEBUG) {
			System.out.println("AddHttpResultDasu url: " + httpResult.url + " httpResult.downloadDuration: "
					+ httpResult.downloadDuration + " httpResult.time: " + httpResult.time + ";"
					+ " downloadSpeed: " + httpResult.downloadSpeed + ";" + "noBytes: " + httpResult.noBytes + ";"
					+ "taskId: " + httpResult.taskId);
		}

		addUrl(httpResult.url);

		synchronized (httpResultsDasu) {
			httpResultsDasu.add(httpResult);
		}

		synchronized (httpResultsDasu) {
			if (httpResultsDasu.size() >= MAX_HTTP_RESULTS) {
				commitHttpDasu();
			}
		}
	}
	
	/**
	 * NDT results are not buffered; each one is committed immediately.
	 */
	public void addNdtResultDasu(FactNdtProbeResult ndtResult) {
		commitNdtDasu(ndtResult);
	}

	public void addSpeedTestResult(FactSpeedTestResult result) {
		if (DEBUG) {
			System.out.println("AddSpeedTestResult  dl: " + result.downloadSpeed + " "
					+ " ul: " + result.uploadSpeed + " " + " time: "
					+ new Date(result.testTime) + " " + " success: "
					+ result.success + "************");
		}

		synchronized (speedTestResults) {
			speedTestResults.add(result);
		}

		// commit once the buffer is full
		synchronized (speedTestResults) {
			if (speedTestResults.size() >= MAX_TEST_RESULTS) {
				commitSpeedTest();
			}
		}
	}

	public void addUpnpTestResult(FactUpnpTestResult result) {
		if (DEBUG) {
			System.out.println("UpnpTestResult  port: " + result.port + " "
					+ " protocol: " + result.protocol + " " + " time: "
					+ new Date(result.testTime) + " " + " success: "
					+ result.success + "************");
		}

		synchronized (upnpTestResults) {
			upnpTestResults.add(result);
		}

		// commit once the buffer is full
		synchronized (upnpTestResults) {
			if (upnpTestResults.size() >= MAX_TEST_RESULTS) {
				commitUpnpTest();
			}
		}
	}

	public void addRSTStatResult(RSTStat result) {
		if (DEBUG) {
			System.out.println("addConnectionReset  did: " + result.downloadId + " "
					+ " numRst: " + result.numRst + " " + " time: "
					+ new Date(result.timeRecorded) + " " + " PeerIp: "
					+ result.peerIp + "************");
		}

		// Registers the peer address in the local index so commitRSTStat can find its key, and
		// batchProcessIds can resolve the database id ahead of time.
		synchronized (peerMap) {
			if (!peerMap.containsKey(result.peerIp))
				peerMap.put(result.peerIp, peerMap.size());
		}

		synchronized (RSTStatResults) {
			RSTStatResults.add(result);
		}

		// commit once the buffer is full
		synchronized (RSTStatResults) {
			if (RSTStatResults.size() >= MAX_RSTSTAT_RESULTS) {
				commitRSTStat();
			}
		}
	}
	
	/**
	 * Report data transfers to the database
	 */
	private void commitDataTransfers(){
		int sourceId = -1;
		int destId = -1;
		int currentId = -1;
		
		synchronized (isDumpingStats) {
			isDumpingStats = true;
			if (db == null) {
				db = MainGeneric.getReporter();
				
			}
			if (!MainGeneric.getReporter().connect()) {
				return;
			}
			batchProcessIds(); // commit any stragglers
			
			LinkedList<DataTransferEvent> dtesToRemove = new LinkedList<DataTransferEvent>();
			
			// generate ID's
			LinkedList<DataTransferEvent> localCopy = new LinkedList<DataTransferEvent>();
			for (int i=0; i<dataTransferResults.size(); i++){
				localCopy.add(dataTransferResults.get(i));
			}
			
			for (DataTransferEvent dte : localCopy) {
				// source, dest and current are local indices into peerMap, not addresses.
				// getString turns them back into the address that makeId expects.
				if (!peerIds.containsKey(dte.source)) {
					sourceId = MainGeneric.getReporter().makeId(
							"peerips", "ip", getString(peerMap, dte.source));
					if (sourceId == -1) {
						// A failed id lookup leaves the event in dataTransferResults, so the next
						// commit retries it.
						continue;
					}
					peerIds.put(dte.source, sourceId);
				}
				else {
					sourceId = peerIds.get(dte.source);
				}
		
				if (!peerIds.containsKey(dte.dest)) {
					destId = MainGeneric.getReporter().makeId("peerips", "ip",
							getString(peerMap, dte.dest));
					if (destId == -1) {
						continue;
					}
					peerIds.put(dte.dest, destId);
				}
				else {
					destId = peerIds.get(dte.dest);
				}
				
				if (!peerIds.containsKey(dte.current)) {
					currentId = MainGeneric.getReporter().makeId("peerips", "ip",
							getString(peerMap, dte.current));
					if (currentId == -1) {
						continue;
					}
					peerIds.put(dte.current, currentId);
				}
				else {
					currentId = peerIds.get(dte.current);
				}			
		
				try {
					if (MainGeneric.getReporter().insertDataTransferResult(dte.time, dte.experimentId, dte.type, dte.size,
							sourceId, destId, currentId, dte.raceResultPrimary, dte.raceResultSecondary)) {
						dtesToRemove.add(dte);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// An event whose insert throws is removed anyway, so one bad record cannot
					// block every later commit.
					dtesToRemove.add(dte);
				}
			}
		
			// remove data transfer results we reported
			for (DataTransferEvent dte : dtesToRemove) {
				synchronized (dataTransferResults) {
					dataTransferResults.remove(dte);
				}
			}
		
			// finally disconnect from the db
			MainGeneric.getReporter().disconnect();
			isDumpingStats = false;
		}
	}


	private void commitPingsDasu() {
		if (DEBUG) {
			System.out.println("commitPingsDasu()");
		}
		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		batchProcessIds(); // commit any stragglers

		LinkedList<PingResultDasu> pingsToRemove = new LinkedList<PingResultDasu>();

		// report only ptr's
		synchronized (pingResultsDasu) {
			for (PingResultDasu p : pingResultsDasu) {
				// chances are this wil never be invoked but it doesn't cost
				// anything to put here
				if (db == null) {
					db = MainGeneric.getReporter();
				}

				// lookup the corresponding peerID (commit if none exists)
				if (!peerIds.containsKey(peerMap.get(p.sourceIp))) {
					p.sourceId = MainGeneric.getReporter().makeId(
							"peerips", "ip", p.sourceIp);
					if (p.sourceId == -1) {
						// One failed id lookup abandons the rest of the batch. Nothing is removed,
						// so all buffered pings remain for the next commit.
						return;
					}
					peerIds.put(peerMap.get(p.sourceIp), p.sourceId);
				}
				p.sourceId = peerIds.get(peerMap.get(p.sourceIp));
				
				// Only peer destinations are mapped through peerIds. For other destination types
				// destId keeps the value the result was built with.
				if (p.destType == 1) {
					// we're only using the peerID if the destination type is a
					// peer.
					// -1 while the peer has no database id yet, which keeps the ping buffered.
					Integer destId = peerIds.get(peerMap.get(p.destIp));
					p.destId = (destId == null) ? -1 : destId;
				}
				
				// Now insert the PTR into the database
				if (p.destId != -1 && p.sourceId != -1) {
					if (MainGeneric.getReporter().insertPingResultDasu(p.sourceId, p.destId,
							p.rtt, p.time, p.destType, p.taskId)) {
						pingsToRemove.add(p);
					}
				}
			}
		}

		// remove ptr's we reported
		synchronized (pingResultsDasu) {
			pingResultsDasu.removeAll(pingsToRemove);
		}
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}
	
	/**
	 * Returns the database id for the uuid, or -1 when the lookup fails.
	 */
	public int makeUUIDid(String uuid) {
		return MainGeneric.getReporter().makeId(
						"uuids", "uuid", uuid);
	}

	private void commitHttpDasu() {
		if (DEBUG) {
			System.out.println("commitHttpDasu()");
		}
		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		LinkedList<FactHttpProbeResult> httpsToRemove = new LinkedList<FactHttpProbeResult>();
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		synchronized (httpResultsDasu) {
			for (FactHttpProbeResult h : httpResultsDasu) {
				if (db == null) {
					db = MainGeneric.getReporter();
				}

				int urlId = -1;
				// lookup the corresponding urlID (commit if none exists)
				if (!urlIds.containsKey(urlMap.get(h.url))) {
					urlId = MainGeneric.getReporter().makeId("urlids",
							"url", h.url);
					if (urlId == -1) {
						// Skipping leaves the result buffered for the next commit.
						continue;
					}
					urlIds.put(urlMap.get(h.url), urlId);
				} else {
					urlId = urlIds.get(urlMap.get(h.url));
				}

				// Now insert the http result into the database
				if (MainGeneric.getReporter().insertHttpResultDasu(myId,
						urlId, h.downloadDuration, h.downloadSpeed, h.time, h.noBytes, h.taskId)) {
					httpsToRemove.add(h);
				}
			}
		}

		// remove https we reported
		synchronized (httpResultsDasu) {
			httpResultsDasu.removeAll(httpsToRemove);
		}
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}


	public void commitNdtDasu(FactNdtProbeResult ndt) {
		if (DEBUG) {
			System.out.println("commitNdtDasu()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		//Don't report if the test failed
		if (ndt.failed) 
			return;
		
		MainGeneric.getReporter().insertNdtResultDasu(myId,
				ndt.osName, ndt.osArch, ndt.osVer, ndt.javaVer, ndt.javaVendor,
				ndt.server, ndt.c2sRate, ndt.s2cRate, ndt.mylink, ndt.mismatch,
				ndt.avgrtt, ndt.packetSize, ndt.PktsRetrans, ndt.DupAcksIn,
				ndt.SACKsRcvd, ndt.connectionStalledTimes, ndt.connectionIdlePercentage, 
				boolToInt(ndt.c2sPacketQueuing), boolToInt(ndt.s2cPacketQueuing), ndt.s2cThroughputPacketQueueingDetectedPercentage, 
				ndt.connectionReceiverLimitedPercentage, ndt.connectionSenderLimitedPercentage, ndt.connectionNetworkLimitedPercentage,
				boolToInt(ndt.RFC2018), boolToInt(ndt.RFC896), boolToInt(ndt.RFC3168), boolToInt(ndt.RFC1323TimeStamping), boolToInt(ndt.RFC1323WindowScaling),
				ndt.serverScalingFactor, ndt.clientScalingFactor, boolToInt(ndt.serverBehindFirewall), boolToInt(ndt.clientBehindFirewall),
				ndt.theoreticalNetworkLimit, ndt.serverBuffer, ndt.serverThroughputLimit, ndt.clientBuffer, ndt.clientThroughputLimit, 
				ndt.time, boolToInt(ndt.failed), ndt.errorMsg);
		

		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}
	

	public void commitSpeedTest() {
		if (DEBUG) {
			System.out.println("commitSpeedTest()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		LinkedList<FactSpeedTestResult> speedTestsToRemove = new LinkedList<FactSpeedTestResult>();

		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		synchronized (speedTestResults) {
			for (FactSpeedTestResult s : speedTestResults) {
				if (db == null) {
					db = MainGeneric.getReporter();
				}

				// Now insert the speed test result into the database
				if (MainGeneric.getReporter().insertSpeedTestResult(myId,
						s.testTime, s.downloadSpeed, s.uploadSpeed,
						boolToInt(s.encryption), testTypeToChar(s.testType))) {
					speedTestsToRemove.add(s);
				}
			}
		}

		// remove SpeedTest we reported
		synchronized (speedTestResults) {
			speedTestResults.removeAll(speedTestsToRemove);
		}
	
		MainGeneric.getReporter().disconnect();
	}

	/**
	 * 'd' for the two download test types, 'u' for every other type.
	 */
	private char testTypeToChar(TestType testType) {
		char ret  = 'u';
		
		if (testType.compareTo(TestType.AZUREUS_DL)==0||testType.compareTo(TestType.AZUREUS_DL_ENCRYPTION)==0) {
			ret = 'd';
		}
		return ret;
	}

	/**
	 * Returns this host's database id for its public address, or -1 when it cannot be obtained.
	 * Callers skip their insert on -1.
	 */
	public int updateIdMap() {
		// Resolving pending names first usually gives the local address an id without a separate
		// makeId call.
		batchProcessIds(); // commit any stragglers

		String myIp = Main.getPublicIpAddress();
		int myId = -1;
		if (!peerIds.containsKey(peerMap.get(myIp))) {
			myId = MainGeneric.getReporter().makeId("peerips", "ip", myIp);
			if (myId != -1) {
				peerIds.put(peerMap.get(myIp), myId);
			}
		} else {
			myId = peerIds.get(peerMap.get(myIp));
		}
		return myId;
	}


	public void commitUpnpTest() {
		if (DEBUG) {
			System.out.println("commitUpnpTest()");
		}
		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		LinkedList<FactUpnpTestResult> upnpTestsToRemove = new LinkedList<FactUpnpTestResult>();

		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		synchronized (upnpTestResults) {
			for (FactUpnpTestResult u : upnpTestResults) {
				// chances are this wil never be invoked but it doesn't cost
				// anything to put here
				if (db == null) {
					db = MainGeneric.getReporter();
				}

				// Now insert the upnp result into the database
				if (MainGeneric.getReporter().insertUpnpTestResult(myId,
						u.testTime, u.port, u.protocol, boolToInt(u.success))) {
					upnpTestsToRemove.add(u);
				}
			}
		}

		// remove upnp results we reported
		synchronized (upnpTestResults) {
			upnpTestResults.removeAll(upnpTestsToRemove);
		}
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}

	private int boolToInt(boolean b) {
		if (b) {
			return 1;
		} else {
			return 0;
		}
	}

	private void commitRSTStat() {
		if (DEBUG) {
			System.out.println("commitRSTStat()");
		}
		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}

		LinkedList<RSTStat> RSTStatsToRemove = new LinkedList<RSTStat>();

		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		synchronized (RSTStatResults) {
			for (RSTStat r : RSTStatResults) {
				// chances are this wil never be invoked but it doesn't cost
				// anything to put here
				if (db == null) {
					db = MainGeneric.getReporter();
				}
				
				int peerId = -1;
				// lookup the corresponding peerID (commit if none exists)
				if (!peerIds.containsKey(peerMap.get(r.peerIp))) {
					peerId = MainGeneric.getReporter().makeId("peerips",
							"ip", r.peerIp);
					if (peerId == -1) {
						// A failed peer lookup abandons the batch and leaves all RST stats
						// buffered.
						return;
					}
					peerIds.put(peerMap.get(r.peerIp), peerId);
				}
				peerId = peerIds.get(peerMap.get(r.peerIp));
				
				// Now insert the RST stat into the database
				if (MainGeneric.getReporter().insertRSTStat(peerId, 
						myId, r.downloadId, r.numRst, r.timeRecorded, r.type, 
						r.port, r.bitTorrentClient, r.source, boolToInt(r.isSeed),
						boolToInt(r.amSeed), r.numSeeds, r.numPeers)) {
					RSTStatsToRemove.add(r);
				}
			}
		}

		// remove RST stats we reported
		synchronized (RSTStatResults) {
			RSTStatResults.removeAll(RSTStatsToRemove);
		}
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}

	/**
	 * Reports all the statistics to the central db. Called periodically
	 */
	public void perform(ITimerEvent event) {
		// Report all the statistics and see if there is anything to remove
		try {

			if (DasuConfiguration.getInstance().isRecordStats() && DasuConfiguration.getInstance().isSendToDatabase()) {
				MainGeneric.getReporter().setExtendedConnection(true);
				// each commit removes what it reported and keeps the rest for the next tick
				reportTraces();
				commitErrors();
			
				commitPingsDasu();
				commitHttpDasu();
				commitSpeedTest();
				commitUpnpTest();
				commitRSTStat();
				MainGeneric.getReporter().setExtendedConnection(false);
			
			} else {
				errors.clear();
				traceResults.clear();
				pingResultsDasu.clear();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception, so each timer tick ends disconnected.
		MainGeneric.getReporter().disconnect();
	}

	/**
	 * Report all buffered up errors to the db
	 */
	private void commitErrors() {
		if (db == null) {
			db = MainGeneric.getReporter();
		}
		// Commit and disconnect
		if (!MainGeneric.getReporter().connect())
			return;
		// Errors are removed one at a time after each report.
		while (errors.size() > 0) {
			Exception e = errors.iterator().next();
			MainGeneric.getReporter().reportError(e);
			errors.remove(e);
		}
		MainGeneric.getReporter().disconnect();
	}

	//
	// ***** Utility functions to report statistics to database ***
	//

	public void addTraceRouteResult(FactTraceResult tr) {
		// When the buffer has grown past MAX_TRACE_RESULTS, it is reported before the new trace is
		// added.
		synchronized (traceResults) {
			if (traceResults.size() > MAX_TRACE_RESULTS) {
				reportTraces();
			}
			traceResults.add(tr);
		}

	}

	/**
	 * Method to report all the traceroute results to the database
	 */
	private void reportTraces() {
		int sourceId = -1;
		int destId = -1;

		if (db == null) {
			db = MainGeneric.getReporter();
		}

		if (!MainGeneric.getReporter().connect()
				|| !DasuConfiguration.getInstance().isSendToDatabase()) {
			return;
		}
		batchProcessIds(); // commit any stragglers

		// Each trace is taken out under the lock, then reported without holding it, so new traces
		// can be added meanwhile.
		while (traceResults.size() > 0) {

			FactTraceResult tr = null;
			synchronized (traceResults) {
				Iterator<FactTraceResult> it = traceResults.iterator();
				tr = it.next();
				// take it out of the set; it is put back if reporting fails
				it.remove();
			}
			// Registers both ends in the local index and the database before their ids are read
			// below.
			addPeer(tr.source); // add the peer to the datbase
			int peerIndex = peerMap.get(tr.source);
			// lookup the corresponding peerID (commit if none exists)
			if (!peerIds.containsKey(peerIndex)) {
				sourceId = MainGeneric.getReporter().makeId("peerips", "ip",
						getString(peerMap, peerIndex));
				if (sourceId == -1) {
					// The trace is already out of the set, so skipping here drops it rather than
					// retrying it.
					continue;
				}
				peerIds.put(peerIndex, sourceId);
			} else {
				sourceId = peerIds.get(peerIndex);
			}

			addPeer(tr.dest); // add the peer to the datbase
			peerIndex = peerMap.get(tr.dest);
			if (!peerIds.containsKey(peerIndex)) {
				destId = MainGeneric.getReporter().makeId("peerips", "ip",
						getString(peerMap, peerIndex));
				if (destId == -1) {
					continue;
				}
				peerIds.put(peerIndex, destId);
			} else {
				destId = peerIds.get(peerIndex);
			}

			// find the last entry (all entries after this will be *)
			int lastIndex = tr.entries.size() - 1;
			for (int i = tr.entries.size() - 1; i >= 0; i--) {
				float[] rtts = tr.entries.get(i).rtt;
				if (rtts[0] + rtts[1] + rtts[2] == -3) {
					lastIndex = i;
				} else
					break;
			}

			// report the entry
			int taskId = tr.taskId;

			// Holding the reporter's lock keeps the trace entry and its hop rows in one
			// uninterrupted sequence of inserts.
			synchronized (MainGeneric.getReporter()) {
				long entryId = MainGeneric.getReporter()
						.insertTraceEntry(sourceId, destId,
								tr.timestamp, lastIndex, taskId);
				// if it was successfully reported report the entry data if not
				// cache it for another time.
				if (entryId > -1) {
					for (int j = 0; j <= lastIndex; j++) {
						DasuTraceRouteModuleV2.TraceEntry te = tr.entries.get(j);
						int[] myRouterIds = new int[3];
						// add the routers to the db
						for (int i = 0; i < te.router.length; i++) {
							String router;
							// A hop may have answered from fewer than three routers. The unused
							// slots repeat router[0], so every slot gets an id. With numRouters 1,
							// slots 1 and 2 reuse router[0]. myRouterIds has room for three, so
							// router.length must not exceed 3.
							if (te.numRouters - 1 < i) {
								router = te.router[0];
							} else {
								router = te.router[i];
							}

							addRouterForLookup(router);
							int routerIndex = routerMap.get(router);
							if (routerIds.get(routerIndex) == null) {
								myRouterIds[i] = MainGeneric.getReporter()
										.makeId("routerips", "ip",
												getString(routerMap, routerIndex));
								// If the id lookup fails, this slot stays -1 and is still passed
								// to insertTraceEntryData. routerIds is left without the entry, so
								// a later batchProcessIds can resolve it.
								if (myRouterIds[i] != -1) {
									routerIds.put(routerIndex, myRouterIds[i]);
								}
							} else {
								myRouterIds[i] = routerIds.get(routerIndex);
							}
						}
						MainGeneric.getReporter()
								.insertTraceEntryData(entryId, myRouterIds, te);
					}
				} else {
					// error code -1
					traceResults.add(tr);
					// The failed trace goes back into the set. Stopping here keeps the while loop
					// from pulling the same trace again at once and spinning on a database that
					// refuses inserts.
					break;
				}
			}
		}

		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}

	/**
	 * Return the peer id in the database
	 */
	protected int getPeerId(String ip) {
		// Returns -1 when recording or sending stats is disabled, or when no database id can be
		// obtained.
		if (!DasuConfiguration.getInstance().isRecordStats() || !DasuConfiguration.getInstance().isSendToDatabase()) {
			return -1;
		}
		// The empty branch means the address already has a valid database id, so addPeer is
		// skipped.
		if (peerMap.get(ip) != null && peerIds.get(peerMap.get(ip)) != null
				&& peerIds.get(peerMap.get(ip)) != -1) {
			;
		} else {
			// addPeer is false for an address already in the local set, though it resolves the id
			addPeer(ip);
		}
		if (peerIds.get(peerMap.get(ip)) == null) {
			return -1;
		}
		return peerIds.get(peerMap.get(ip));
	}

	/**
	 * Return the peerclient id in the database
	 */
	protected int getPeerClientId(String client) {

		if (!DasuConfiguration.getInstance().isRecordStats() || !DasuConfiguration.getInstance().isSendToDatabase()) {
			return -1;
		}
		
		// collapse bracketed and unknown client names
		if (client.matches("(.*)\\[(.*)\\]") || client.contains("Unknown") || client.contains("Inconnu") || client.contains("Ukjent") || client.contains("Unbekannt") || client.contains("Sconosciuto")) {
			if (client.toLowerCase().contains("exeem")) {
				client = "Exeem";
			} else {
				client = "Unknown";
			}
		}
		
		if (peerClientMap.get(client) == null) {
			if (!addPeerClient(client)) {
				return -1;
			}
		}

		if (peerClientIds.get(peerClientMap.get(client)) == null) {
			return -1;
		}

		return peerClientIds.get(peerClientMap.get(client));
	}

	public Map<String, Pair<String, Double>> getEdgeRtts() {
		return edgePings;
	}

	public int getSelfId() {
		// Recomputed on every call, so the result follows the current public address.
		selfId = getPeerId(MainGeneric.getPublicIpAddress());
		return selfId;
	}

	public void stop() {
		// call the flush command
		MainGeneric.getReporter().flush();
		// destroy any timers I was using
		if (this.timer != null)
			this.timer.destroy();

		self = null;
		synchronized (dataTransferResults) {
			dataTransferResults.clear();
		}
		db = null;
		edges.clear();
		traceResults.clear();
		peerClientIds.clear();
		peerClientMap.clear();
		peerIds.clear();
		peerMap.clear();
		peers.clear();
		r = null;
		routerIds.clear();
		routerMap.clear();
		urlIds.clear();
		urlMap.clear();
	}

	//
	// ************ PRIVATE UTILITY CLASSES ***************
	// 
	
	/**
	 * Utility function to process a batch of a request ID's
	 */
	private int batchProcessTable(String tableName, String columnName, HashMap<String,Integer> localMap, Map<Integer, Integer> dbMap) {
		// Only names whose local index has no database id yet are sent in the batch.
		int numRemaining = 0;
		synchronized (localMap) {
			LinkedList<String> keys = new LinkedList<String>();
			for (Map.Entry<String, Integer> ent : localMap.entrySet()) {
				if (!dbMap.containsKey(ent.getValue())) {
					keys.add(ent.getKey());
				}
			}
			// Nothing pending means no database round trip.
			if (keys.size() == 0) {
				return 0;
			}

			Map<String, Integer> dbKeys = MainGeneric.getReporter()
					.makeIdBatch(tableName, columnName, keys);
			// failed to process requests for what ever reason.
			if (dbKeys == null) {
				return 0;
			}
			// remove processed requests and update map
			int numFound = 0;
			// makeIdBatch may resolve only some of the keys. Each returned string is mapped back
			// to its local index before its database id is stored.
			for (Map.Entry<String, Integer> ent : dbKeys.entrySet()) {
				dbMap.put(localMap.get(ent.getKey()), ent.getValue());
				numFound+=1;
			}
			// Keys the batch did not resolve, e.g. 5 requested and 3 returned leaves 2. A null
			// result counts as 0 so the retry loop in batchProcessIds ends.
			numRemaining = keys.size() - numFound;
		}
		return numRemaining;
	}

	/**
	 * Utility function to batch up a group of lookups to the database.
	 */
	protected void batchProcessIds() {
		// check errors
		if (!DasuConfiguration.getInstance().isRecordStats() || !DasuConfiguration.getInstance().isSendToDatabase()) {
			return;
		}
		int totalLeft;
		int numLoops = 0;
		// Repeats while any table still has unresolved names and the reporter can connect. The
		// loop is capped at 1000 rounds so an endless partial result cannot hang the caller.
		do {
			totalLeft = 0;
			totalLeft += batchProcessTable("peerips", "ip", peerMap, peerIds);
			totalLeft += batchProcessTable("peerclients", "name", peerClientMap, peerClientIds);
			totalLeft += batchProcessTable("routerips", "ip", routerMap, routerIds);
			totalLeft += batchProcessTable("urlids", "url", urlMap, urlIds);
			numLoops++;
		} while (totalLeft > 0 && MainGeneric.getReporter().canConnect() && numLoops < 1000);
	}

	/**
	 * Method to add a peer's ip address to the index so we can report it to the
	 * db
	 */
	protected void addPeerForLookup(String peer) {
		synchronized (peerMap) {
			if (peerMap.get(peer) == null) {
				peerMap.put(peer, peerMap.size());
			}
		}
		Statistics.peers.add(peer);
	}

	/**
	 * Method to add a peer Client to the index.
	 */
	protected void addPeerClientForLookup(String peerClient) {
		synchronized (peerClientMap) {
			if (peerClientMap.get(peerClient) == null) {
				peerClientMap.put(peerClient, peerClientMap.size());
			}
		}
	}

	/**
	 * Method to add a router's ip address to the index so we can report it to
	 * the db
	 */
	public void addRouterForLookup(String routerIp) {
		synchronized (routerMap) {
			if (routerMap.get(routerIp) == null) {
				routerMap.put(routerIp, routerMap.size());
			}
		}
	}

	public void reportIpChange(String oldIp, String newIp, String localIp, long currentGMTTime) {
		// Each id is -1 when stats are disabled or the address cannot be resolved. The change is
		// reported either way.
		int oldId = getPeerId(oldIp);
		int newId = getPeerId(newIp);
		int localId = getPeerId(localIp);
		MainGeneric.getReporter().reportIpChange(oldId, newId, localId, currentGMTTime);
	}

	public void commitUserComments(String dids, String comment) {
		if (DEBUG) {
			System.out.println("commitUserComments()");
		}
		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		MainGeneric.getReporter().insertUserReports(myId,dids, comment);
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}

	/** Report a task ID to the database
	 */
	public void commitTask(int taskId) {
		if (DEBUG) {
			System.out.println("commitTask()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}
		// Update the ID map
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		// Report the task
		MainGeneric.getReporter().insertTask(myId, Util.currentGMTTime(), taskId);

		MainGeneric.getReporter().disconnect();
	}
	
	public void commitIspInfo(String prefix, String ispname) {
		if (DEBUG) {
			System.out.println("commitIspInfo()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		MainGeneric.getReporter().insertIspInfo(myId, prefix, ispname);
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}
	
	public void commitInterference(String type, Long timestamp) {
		if (DEBUG) {
			System.out.println("commitInterference()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		MainGeneric.getReporter().insertInterference(myId, type, timestamp);
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}
	

	
	public void commitInterferenceEvent(String type, Long timestamp, Long downloadId, 
										Long droppedTo, float mean) {
		if (DEBUG) {
			System.out.println("commitInterferenceEvent()");
		}

		if (db == null) {
			db = MainGeneric.getReporter();

			if (!MainGeneric.getReporter().canConnect()
					|| !DasuConfiguration.getInstance().isSendToDatabase()) {
				return;
			}
		}
		int myId = updateIdMap();
		if (myId == -1) {
			return;
		}

		MainGeneric.getReporter().insertInterferenceEvent(myId, type, timestamp, 
																downloadId, droppedTo, mean);
		// finally disconnect from the db
		MainGeneric.getReporter().disconnect();
	}	

}
