package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.MainGeneric;
import edu.melvatix.dasu.drools.FactNdtProbeResult;
import edu.melvatix.dasu.stats.Statistics;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the NDT throughput test, the open NDT protocol in its classic form: a login on the control
 * connection, a client-to-server and a server-to-client transfer on the ports the server names,
 * then the server's test variables and results as "name: value" lines. Each result, failed or
 * not, is stored in ndtResultTable, posted as HNDT_RESULT and handed to Statistics.
 */
public class DasuNdtModule extends DasuProbeModule {
	private static DasuNdtModule self = null;

	/** The NDT control port, for a server named without one. */
	private static final int NDT_PORT = 3001;
	/** Connect and read timeout of the control and data connections, in ms. */
	private static final int TIMEOUT = 20000;
	/** The transfer length when the server names none in its TEST_PREPARE, in ms. */
	private static final int DEFAULT_DURATION = 10000;
	/** The share by which one side's rate may trail the other's before packet queuing is reported. */
	private static final double VIEW_DIFF = 0.1;
	/** The link speed in Mbit/s of each bottleneck kind the server reports as c2sData 0 to 9. */
	private static final double[] LINK_SPEEDS = { 0, 0.064, 3, 10, 45, 100, 622, 1000, 2400, 10000 };
	private static final String KICKOFF = "123456 654321";
	private static final Pattern VARIABLE = Pattern.compile("\\s*([\\w-]+)\\s*:\\s*(-?\\d+(\\.\\d+)?)\\s*");

	static final int SRV_QUEUE = 1, MSG_LOGIN = 2, TEST_PREPARE = 3, TEST_START = 4, TEST_MSG = 5,
			TEST_FINALIZE = 6, MSG_ERROR = 7, MSG_RESULTS = 8, MSG_LOGOUT = 9, MSG_WAITING = 10;
	static final int TEST_C2S = 2, TEST_S2C = 4, TEST_STATUS = 16;

	private static Random random = new Random();

	public Hashtable<Long, FactNdtProbeResult> ndtResultTable = new Hashtable<Long, FactNdtProbeResult>();

	private DasuNdtModule() {
		super("DasuNdtModule");
	}

	public static synchronized DasuNdtModule getInstance() {
		if (self == null || self.isStopped()) {
			self = new DasuNdtModule();
		}
		return self;
	}

	/**
	 * The NDT servers of the dasu.ndt.servers setting (a comma-separated list of host or
	 * host:port).
	 */
	public static ArrayList<String> getServers() {
		ArrayList<String> servers = new ArrayList<String>();
		for (String server : MainGeneric.getProperties().getProperty("dasu.ndt.servers", "").split(",")) {
			if (server.trim().length() > 0) {
				servers.add(server.trim());
			}
		}
		return servers;
	}

	@Override
	protected void runProbe(String ip, int taskId) {
		FactNdtProbeResult result = runTest(ip);
		long key = newKey();
		ndtResultTable.put(key, result);
		post(events, key, EventType.HNDT_RESULT);
		Statistics.getInstance().addNdtResultDasu(result);
	}

	/**
	 * Runs the test against server (host or host:port) or, when it is null, against one of
	 * getServers() picked at random. The result holds what was measured or, when the test broke
	 * off, failed and the reason in errorMsg.
	 */
	static FactNdtProbeResult runTest(String server) {
		FactNdtProbeResult result = new FactNdtProbeResult();
		result.osName = System.getProperty("os.name");
		result.osArch = System.getProperty("os.arch");
		result.osVer = System.getProperty("os.version");
		result.javaVer = System.getProperty("java.version");
		result.javaVendor = System.getProperty("java.vendor");
		try (Socket socket = new Socket()) {
			if (server == null) {
				ArrayList<String> servers = getServers();
				server = servers.get(random.nextInt(servers.size()));
			}
			result.server = server;
			String host = server;
			int port = NDT_PORT;
			int colon = server.indexOf(':');
			if (colon > 0 && colon == server.lastIndexOf(':')) {
				host = server.substring(0, colon);
				port = Integer.parseInt(server.substring(colon + 1));
			}
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			measure(new Control(socket), host, result);
		} catch (Exception e) {
			result.failed = true;
			result.errorMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}
		return result;
	}

	/**
	 * Logs in, runs the tests the server lists and reads the results up to the server's logout.
	 */
	private static void measure(Control control, String host, FactNdtProbeResult result) throws IOException {
		control.send(MSG_LOGIN, new byte[] { (byte) (TEST_C2S | TEST_S2C | TEST_STATUS) });
		byte[] kickoff = new byte[KICKOFF.length()];
		control.in.readFully(kickoff);
		if (!KICKOFF.equals(new String(kickoff, StandardCharsets.US_ASCII))) {
			throw new IOException("not an NDT server: " + host);
		}
		// "0" starts the tests; the server sends its place in the queue while others test, 9990
		// to ask whether the client still waits, and 9977 or 9988 when it cannot serve.
		for (String queue = control.expect(SRV_QUEUE); !queue.equals("0"); queue = control.expect(SRV_QUEUE)) {
			if (queue.equals("9977") || queue.equals("9988")) {
				throw new IOException("the NDT server cannot serve the test (" + queue + ")");
			} else if (queue.equals("9990")) {
				control.send(MSG_WAITING, new byte[0]);
			}
		}
		control.expect(MSG_LOGIN);
		double clientC2sRate = 0;
		double serverS2cRate = 0;
		int clientBuffer = 0;
		for (String test : control.expect(MSG_LOGIN).trim().split("\\s+")) {
			boolean c2s = test.equals(Integer.toString(TEST_C2S));
			if (!c2s && !test.equals(Integer.toString(TEST_S2C))) {
				throw new IOException("the NDT server runs test " + test + ", which was not asked for");
			}
			String[] prepare = control.expect(TEST_PREPARE).trim().split("\\s+");
			int duration = (prepare.length > 1) ? Integer.parseInt(prepare[1]) : DEFAULT_DURATION;
			try (Socket data = new Socket()) {
				data.connect(new InetSocketAddress(host, Integer.parseInt(prepare[0])), TIMEOUT);
				data.setSoTimeout(TIMEOUT);
				byte[] buffer = new byte[8192];
				control.expect(TEST_START);
				long start = System.nanoTime();
				long bytes = 0;
				if (c2s) {
					for (int i = 0; i < buffer.length; i++) {
						buffer[i] = (byte) ('!' + i % 94);
					}
					OutputStream out = data.getOutputStream();
					while (System.nanoTime() - start < duration * 1000000L) {
						out.write(buffer);
						bytes += buffer.length;
					}
					data.close();
					clientC2sRate = kbits(bytes, start);
					result.c2sRate = Double.parseDouble(control.expect(TEST_MSG).trim());
					control.expect(TEST_FINALIZE);
				} else {
					InputStream in = data.getInputStream();
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
						bytes += n;
					}
					clientBuffer = data.getReceiveBufferSize();
					result.s2cRate = kbits(bytes, start);
					// the server's rate, the bytes it could not send and the bytes it sent
					serverS2cRate = Double.parseDouble(control.expect(TEST_MSG).trim().split("\\s+")[0]);
					control.send(TEST_MSG, String.format(Locale.ROOT, "%.2f", result.s2cRate).getBytes(StandardCharsets.US_ASCII));
					for (String vars = control.next(); control.type != TEST_FINALIZE; vars = control.next()) {
						control.check(TEST_MSG, vars);
						readVariables(vars, result.variablesMap);
					}
				}
			}
		}
		for (String results = control.next(); control.type != MSG_LOGOUT; results = control.next()) {
			control.check(MSG_RESULTS, results);
			readVariables(results, result.variablesMap);
		}
		if (result.c2sRate < 0 || result.s2cRate < 0) {
			throw new IOException("the NDT server did not run both transfers");
		}
		result.c2sPacketQueuing = result.c2sRate < clientC2sRate * (1 - VIEW_DIFF);
		if (result.s2cRate < serverS2cRate * (1 - VIEW_DIFF)) {
			result.s2cPacketQueuing = true;
			result.s2cThroughputPacketQueueingDetectedPercentage = 100 * (serverS2cRate - result.s2cRate) / serverS2cRate;
		}
		diagnose(result, clientBuffer);
	}

	/**
	 * Fills the diagnostics from the server's variables (web100 names; times in microseconds,
	 * round trips in ms) and the client's receive buffer in bytes.
	 */
	private static void diagnose(FactNdtProbeResult r, int clientBuffer) {
		HashMap<String, Double> v = r.variablesMap;
		r.packetSize = (int) value(v, "CurMSS");
		r.PktsRetrans = (int) value(v, "PktsRetrans");
		r.DupAcksIn = (int) value(v, "DupAcksIn");
		r.SACKsRcvd = (int) value(v, "SACKsRcvd");
		r.mismatch = (int) value(v, "mismatch");
		r.connectionStalledTimes = (int) value(v, "Timeouts");
		int link = v.containsKey("c2sData") ? (int) value(v, "c2sData") : -1;
		r.mylink = (link >= 0 && link < LINK_SPEEDS.length) ? LINK_SPEEDS[link] : 0;
		if (value(v, "CountRTT") > 0) {
			r.avgrtt = value(v, "SumRTT") / value(v, "CountRTT");
		}
		double limited = value(v, "SndLimTimeRwin") + value(v, "SndLimTimeCwnd") + value(v, "SndLimTimeSender");
		if (limited > 0) {
			r.connectionReceiverLimitedPercentage = 100 * value(v, "SndLimTimeRwin") / limited;
			r.connectionNetworkLimitedPercentage = 100 * value(v, "SndLimTimeCwnd") / limited;
			r.connectionSenderLimitedPercentage = 100 * value(v, "SndLimTimeSender") / limited;
			r.connectionIdlePercentage = 100 * (value(v, "Timeouts") * value(v, "CurRTO") * 1000) / limited;
		}
		r.RFC2018 = value(v, "SACKEnabled") > 0;
		r.RFC896 = value(v, "NagleEnabled") > 0;
		r.RFC3168 = value(v, "ECNEnabled") > 0;
		r.RFC1323TimeStamping = value(v, "TimestampsEnabled") > 0;
		// a scale above 14 (or none sent) means the window is not scaled
		if (v.containsKey("WinScaleSent") && value(v, "WinScaleSent") >= 0 && value(v, "WinScaleSent") <= 14) {
			r.RFC1323WindowScaling = true;
			r.serverScalingFactor = (int) value(v, "WinScaleSent");
			r.clientScalingFactor = (int) value(v, "WinScaleRcvd");
		}
		r.serverBuffer = value(v, "X_Sndbuf") / 1024;
		r.clientBuffer = clientBuffer / 1024.0;
		double rttsec = r.avgrtt / 1000;
		if (rttsec > 0) {
			// a loss-free run counts as a loss of one in a million, or the limit would be infinite
			double loss = (value(v, "PktsOut") > 0) ? value(v, "CongestionSignals") / value(v, "PktsOut") : 0;
			r.theoreticalNetworkLimit = r.packetSize / (rttsec * Math.sqrt((loss > 0) ? loss : 0.000001)) * 8 / 1024 / 1024;
			r.serverThroughputLimit = value(v, "X_Sndbuf") * 8 / 1024 / 1024 / rttsec;
			r.clientThroughputLimit = clientBuffer * 8.0 / 1024 / 1024 / rttsec;
		}
	}

	private static double value(HashMap<String, Double> variables, String name) {
		Double value = variables.get(name);
		return (value == null) ? 0 : value;
	}

	/**
	 * Adds each numeric "name: value" line of text to variables.
	 */
	private static void readVariables(String text, HashMap<String, Double> variables) {
		for (String line : text.split("\n")) {
			Matcher m = VARIABLE.matcher(line);
			if (m.matches()) {
				variables.put(m.group(1), Double.valueOf(m.group(2)));
			}
		}
	}

	/** The rate in kbit/s of bytes moved since start (System.nanoTime). */
	private static double kbits(long bytes, long start) {
		return bytes * 8 / 1000.0 / ((System.nanoTime() - start) / 1e9);
	}

	/**
	 * The control connection: messages of a type byte, a two-byte length and a body.
	 */
	private static class Control {
		private final DataInputStream in;
		private final DataOutputStream out;
		private int type;

		private Control(Socket socket) throws IOException {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
		}

		private void send(int type, byte[] body) throws IOException {
			out.writeByte(type);
			out.writeShort(body.length);
			out.write(body);
			out.flush();
		}

		/** Reads the next message and returns its body; its type is left in type. */
		private String next() throws IOException {
			try {
				type = in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				return new String(body, StandardCharsets.US_ASCII);
			} catch (EOFException e) {
				throw new IOException("the NDT server closed the connection");
			}
		}

		/** Reads the next message, which must be of type expected, and returns its body. */
		private String expect(int expected) throws IOException {
			String body = next();
			check(expected, body);
			return body;
		}

		/** Fails unless the message read last, whose body is given, is of type expected. */
		private void check(int expected, String body) throws IOException {
			if (type == MSG_ERROR) {
				throw new IOException("the NDT server reports an error: " + body);
			} else if (type != expected) {
				throw new IOException("unexpected message " + type + " from the NDT server, " + expected + " was due");
			}
		}
	}
}
