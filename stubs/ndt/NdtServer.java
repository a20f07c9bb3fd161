// Stand-in for an NDT server: the server side of the classic NDT protocol, on this machine.
//
// Usage: java stubs/ndt/NdtServer.java PORT [DURATION_MS]
//
// It runs the client-to-server and the server-to-client transfer for DURATION_MS each (10000, the
// protocol's 10 s, by default; it names the length in its TEST_PREPARE after the port) and reports
// what it measured itself: bytes, rates, round trips timed on its own exchanges (the wait for the
// client's connect after TEST_PREPARE, and for the client's rate after its own), the time its
// sends waited for the receiver, its buffers and TCP settings. The kernel counters a user program
// cannot read (retransmits, duplicate acks, SACKs, timeouts, congestion signals) are reported 0.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class NdtServer {
	static final int SRV_QUEUE = 1, MSG_LOGIN = 2, TEST_PREPARE = 3, TEST_START = 4, TEST_MSG = 5,
			TEST_FINALIZE = 6, MSG_ERROR = 7, MSG_RESULTS = 8, MSG_LOGOUT = 9;
	static final int TEST_C2S = 2, TEST_S2C = 4, TIMEOUT = 20000;
	/** Link speeds in Mbit/s of the bottleneck kinds reported as c2sData 1 to 9. */
	static final double[] LINK_SPEEDS = { 0, 0.064, 3, 10, 45, 100, 622, 1000, 2400, 10000 };
	static int duration = 10000;

	public static void main(String[] args) throws IOException {
		if (args.length > 1) {
			duration = Integer.parseInt(args[1]);
		}
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("NDT stand-in listening on port " + listener.getLocalPort() + ", transfers of " + duration + " ms");
		while (true) {
			Socket client = listener.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static class Session {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		int type;
		double sumRtt, minRtt = Double.MAX_VALUE, maxRtt;
		int countRtt;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			socket.setSoTimeout(TIMEOUT);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
		}

		void send(int type, String body) throws IOException {
			byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
			out.writeByte(type);
			out.writeShort(bytes.length);
			out.write(bytes);
			out.flush();
		}

		byte[] read() throws IOException {
			type = in.readUnsignedByte();
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			return body;
		}

		/** Adds a round trip that began at start (System.nanoTime) and ends now. */
		void rtt(long start) {
			double ms = (System.nanoTime() - start) / 1e6;
			sumRtt += ms;
			countRtt++;
			minRtt = Math.min(minRtt, ms);
			maxRtt = Math.max(maxRtt, ms);
		}
	}

	static void serve(Socket client) {
		try (client) {
			Session s = new Session(client);
			byte[] login = s.read();
			if (s.type != MSG_LOGIN || login.length < 1) {
				s.send(MSG_ERROR, "expected a login with the tests");
				return;
			}
			int tests = login[0] & 0xff;
			s.out.write("123456 654321".getBytes(StandardCharsets.US_ASCII));
			s.send(SRV_QUEUE, "0");
			s.send(MSG_LOGIN, "v3.7.0-standin");
			s.send(MSG_LOGIN, (((tests & TEST_C2S) != 0) ? TEST_C2S + " " : "") + (((tests & TEST_S2C) != 0) ? TEST_S2C : ""));
			double c2sRate = 0;
			long c2sBytes = 0;
			StringBuilder results = new StringBuilder();
			if ((tests & TEST_C2S) != 0) {
				try (ServerSocket listener = new ServerSocket(0)) {
					listener.setSoTimeout(TIMEOUT);
					long asked = System.nanoTime();
					s.send(TEST_PREPARE, listener.getLocalPort() + " " + duration);
					try (Socket data = listener.accept()) {
						s.rtt(asked);
						data.setSoTimeout(TIMEOUT);
						s.send(TEST_START, "");
						long start = System.nanoTime();
						InputStream in = data.getInputStream();
						byte[] buffer = new byte[65536];
						for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
							c2sBytes += n;
						}
						c2sRate = c2sBytes * 8 / 1000.0 / ((System.nanoTime() - start) / 1e9);
					}
				}
				s.send(TEST_MSG, String.format(Locale.ROOT, "%.2f", c2sRate));
				s.send(TEST_FINALIZE, "");
				System.out.printf(Locale.ROOT, "%s C2S: %d bytes, %.0f kbit/s%n", client.getRemoteSocketAddress(), c2sBytes, c2sRate);
				// the fastest link kind whose speed the measured rate reaches
				int link = 1;
				while (link + 1 < LINK_SPEEDS.length && c2sRate / 1000 >= LINK_SPEEDS[link + 1]) {
					link++;
				}
				results.append("c2sData: ").append(link).append('\n');
			}
			if ((tests & TEST_S2C) != 0) {
				results.append(s2c(s, c2sBytes));
			}
			// No duplex mismatch can be told without the kernel's retransmit counts.
			results.append("mismatch: 0\n");
			if (s.countRtt > 0) {
				results.append(String.format(Locale.ROOT, "avgrtt: %.3f%n", s.sumRtt / s.countRtt));
			}
			s.send(MSG_RESULTS, results.toString());
			s.send(MSG_LOGOUT, "");
		} catch (IOException e) {
			System.out.println(client.getRemoteSocketAddress() + " test ended: " + e);
		}
	}

	/**
	 * The server-to-client transfer: sends without blocking, timing how long the full send
	 * buffer held it up (the receiver's window) against the time it spent sending.
	 */
	static String s2c(Session s, long c2sBytes) throws IOException {
		try (ServerSocketChannel listener = ServerSocketChannel.open(); Selector selector = Selector.open()) {
			listener.bind(new InetSocketAddress(0)).configureBlocking(false);
			SelectionKey accepting = listener.register(selector, SelectionKey.OP_ACCEPT);
			long asked = System.nanoTime();
			s.send(TEST_PREPARE, listener.socket().getLocalPort() + " " + duration);
			selector.select(TIMEOUT);
			SocketChannel data = listener.accept();
			if (data == null) {
				throw new IOException("no connection for the S2C test");
			}
			accepting.cancel();
			s.rtt(asked);
			StringBuilder vars = new StringBuilder();
			long bytes = 0, waited = 0, start;
			try (data) {
				data.configureBlocking(false);
				Socket socket = data.socket();
				NetworkInterface nic = NetworkInterface.getByInetAddress(socket.getLocalAddress());
				if (nic != null) {
					// the interface's MTU less the IP and TCP headers
					vars.append("CurMSS: ").append(nic.getMTU() - 40).append('\n');
				}
				vars.append("X_Sndbuf: ").append(socket.getSendBufferSize()).append('\n');
				vars.append("X_Rcvbuf: ").append(socket.getReceiveBufferSize()).append('\n');
				vars.append("NagleEnabled: ").append(socket.getTcpNoDelay() ? 0 : 1).append('\n');
				data.register(selector, SelectionKey.OP_WRITE);
				ByteBuffer buffer = ByteBuffer.allocate(8192);
				while (buffer.hasRemaining()) {
					buffer.put((byte) ('!' + buffer.position() % 94));
				}
				s.send(TEST_START, "");
				start = System.nanoTime();
				long end = start + duration * 1000000L;
				for (long now = start; now < end; now = System.nanoTime()) {
					buffer.rewind();
					int n = data.write(buffer);
					bytes += n;
					if (n == 0) {
						selector.selectedKeys().clear();
						selector.select(Math.max(1, (end - now) / 1000000L));
						waited += System.nanoTime() - now;
					}
				}
			}
			long elapsed = System.nanoTime() - start;
			double rate = bytes * 8 / 1000.0 / (elapsed / 1e9);
			// the rate, the bytes left unsent (not known here) and the bytes sent
			s.send(TEST_MSG, String.format(Locale.ROOT, "%.2f 0 %d", rate, bytes));
			long asked2 = System.nanoTime();
			String clientRate = new String(s.read(), StandardCharsets.US_ASCII);
			s.rtt(asked2);
			System.out.printf(Locale.ROOT, "%s S2C: %d bytes, %.0f kbit/s sent, %s kbit/s received%n",
					s.socket.getRemoteSocketAddress(), bytes, rate, clientRate);
			vars.append("DataBytesOut: ").append(bytes).append('\n');
			vars.append("DataBytesIn: ").append(c2sBytes).append('\n');
			vars.append("Duration: ").append(elapsed / 1000).append('\n');
			vars.append("SndLimTimeRwin: ").append(waited / 1000).append('\n');
			vars.append("SndLimTimeCwnd: 0\n");
			vars.append("SndLimTimeSender: ").append((elapsed - waited) / 1000).append('\n');
			vars.append(String.format(Locale.ROOT, "CountRTT: %d%nSumRTT: %.3f%nMinRTT: %.3f%nMaxRTT: %.3f%n", s.countRtt,
					s.sumRtt, s.minRtt, s.maxRtt));
			vars.append("PktsRetrans: 0\nDupAcksIn: 0\nSACKsRcvd: 0\nTimeouts: 0\nCongestionSignals: 0\n");
			vars.append(tcpSettings());
			s.send(TEST_MSG, vars.toString());
			s.send(TEST_FINALIZE, "");
			return String.format(Locale.ROOT, "spd: %.2f%n", rate / 1000);
		}
	}

	/** The options this machine's TCP uses, from its kernel settings (none where unreadable). */
	static String tcpSettings() {
		StringBuilder vars = new StringBuilder();
		String[] sack = sysctl("ipv4/tcp_sack"), ts = sysctl("ipv4/tcp_timestamps"), ecn = sysctl("ipv4/tcp_ecn");
		String[] scaling = sysctl("ipv4/tcp_window_scaling"), rmem = sysctl("ipv4/tcp_rmem"), rmemMax = sysctl("core/rmem_max");
		if (sack != null) {
			vars.append("SACKEnabled: ").append(sack[0]).append('\n');
		}
		if (ts != null) {
			vars.append("TimestampsEnabled: ").append(ts[0]).append('\n');
		}
		if (ecn != null) {
			// 1 asks for ECN; 2 only answers a peer that asks
			vars.append("ECNEnabled: ").append(ecn[0].equals("1") ? 1 : 0).append('\n');
		}
		if (scaling != null && rmem != null && rmemMax != null) {
			// the scale the kernel offers: the shift that fits its largest receive buffer in 16 bits
			long space = Math.max(Long.parseLong(rmem[2]), Long.parseLong(rmemMax[0]));
			int scale = 0;
			while (space > 65535 && scale < 14) {
				space >>= 1;
				scale++;
			}
			vars.append("WinScaleSent: ").append(scaling[0].equals("1") ? scale : -1).append('\n');
		}
		return vars.toString();
	}

	static String[] sysctl(String name) {
		try {
			return Files.readAllLines(Paths.get("/proc/sys/net/" + name)).get(0).trim().split("\\s+");
		} catch (IOException e) {
			return null;
		}
	}
}
