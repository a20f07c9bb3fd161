// Stand-in host: its TCP listener, the router's port mappings, the speed test's peer and the peers
// that leech from the host, all on this machine's loopback.
package org.gudy.azureus2.host;

/*
 * Settings (COConfigurationManager; the downloads file sets them with config records):
 *   TCP.Listen.Port     the port the host listens on for incoming peers. Unset, the host picks a
 *                       free port at start and stores it here. A change is applied within 0.5 s.
 *   TCP.Listen.Enable   false: the host accepts no incoming connection, nothing listens.
 *   Max Upload Speed KBs, Max Download Speed KBs
 *                       the limits of the host's transfers in KB/s, 0 (the default) for none.
 *
 * A peer that connects to the listener sends one line: "TEST <nonce>" is answered with the nonce
 * (how the port test knows it reached this host), "LEECH" is seeded test data until it leaves.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.network.NetworkTester;

public class HostNetwork implements NetworkTester {

	public static final String LISTEN_PORT = "TCP.Listen.Port";
	public static final String LISTEN_ENABLE = "TCP.Listen.Enable";
	public static final String MAX_UPLOAD = "Max Upload Speed KBs";
	public static final String MAX_DOWNLOAD = "Max Download Speed KBs";
	/** How long a speed test transfers. */
	public static final long SPEED_TEST_MILLIS = 5000;

	private static final int CHUNK = 64 * 1024;
	private static final int TIMEOUT = 3000;
	private static final HostNetwork INSTANCE = new HostNetwork();

	private final SecureRandom random = new SecureRandom();
	private final Set<String> mappings = ConcurrentHashMap.newKeySet();
	private volatile Thread listenerThread;
	private ServerSocket server;
	private int failedPort = -1;

	public static HostNetwork get() {
		return INSTANCE;
	}

	/** Starts listening (once) as the settings say. */
	public synchronized void start() {
		if (listenerThread == null) {
			listenerThread = new Thread(this::listen, "Host TCP listener");
			listenerThread.setDaemon(true);
			apply();
			listenerThread.start();
		}
	}

	/** Stops listening and forgets the mappings. */
	public synchronized void stop() {
		listenerThread = null;
		close();
		mappings.clear();
	}

	private void listen() {
		Thread self = Thread.currentThread();
		while (listenerThread == self) {
			ServerSocket s = apply();
			try {
				if (s == null) {
					synchronized (this) {
						wait(500);
					}
					continue;
				}
				Socket peer = s.accept();
				Thread t = new Thread(() -> serve(peer), "Host peer connection");
				t.setDaemon(true);
				t.start();
			} catch (SocketTimeoutException e) {
				// look at the settings again
			} catch (IOException e) {
				// closed for a new port or at the end
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Opens, moves or closes the listener as the settings say; returns it, null when none. */
	synchronized ServerSocket apply() {
		boolean enabled = COConfigurationManager.getBooleanParameter(LISTEN_ENABLE, true);
		int port = COConfigurationManager.getIntParameter(LISTEN_PORT);
		if (server != null && enabled && server.getLocalPort() == port) {
			return server;
		}
		close();
		if (!enabled || listenerThread == null) {
			return null;
		}
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			s.setSoTimeout(500);
			if (port == 0) {
				COConfigurationManager.setParameter(LISTEN_PORT, s.getLocalPort());
			}
			server = s;
			failedPort = -1;
			notifyAll();
			System.out.println("host: listening on TCP port " + s.getLocalPort());
		} catch (IOException e) {
			if (failedPort != port) {
				System.out.println("host: cannot listen on TCP port " + port + ": " + e.getMessage());
				failedPort = port;
			}
		}
		return server;
	}

	private synchronized void close() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// closed anyway
			}
			System.out.println("host: stopped listening on TCP port " + server.getLocalPort());
			server = null;
		}
	}

	private void serve(Socket peer) {
		try (Socket s = peer) {
			s.setSoTimeout(TIMEOUT);
			String line = readLine(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if (line.startsWith("TEST ")) {
				out.write((line.substring(5) + "\n").getBytes(StandardCharsets.US_ASCII));
			} else if (line.equals("LEECH")) {
				send(out, null, MAX_UPLOAD, Long.MAX_VALUE);
			}
		} catch (IOException e) {
			// the peer left
		}
	}

	public boolean mapPort(int port, String protocol) {
		if (port < 1 || port > 65535 || !(protocol.equals("TCP") || protocol.equals("UDP"))) {
			return false;
		}
		mappings.add(protocol + ":" + port);
		return true;
	}

	public boolean testIncoming(int port) {
		apply();
		if (!mappings.contains("TCP:" + port)) {
			return false;
		}
		String nonce = Long.toHexString(random.nextLong());
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			s.getOutputStream().write(("TEST " + nonce + "\n").getBytes(StandardCharsets.US_ASCII));
			return nonce.equals(readLine(s.getInputStream()));
		} catch (IOException e) {
			return false;
		}
	}

	public int measureUploadRate(long millis) {
		apply();
		long start = System.nanoTime();
		long end = start + millis * 1000000L;
		long received = 0;
		byte[] buf = new byte[CHUNK];
		// a peer of the swarm: it connects to the port the host announces, and tries again while
		// the time lasts when it cannot
		while (System.nanoTime() < end) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), COConfigurationManager.getIntParameter(LISTEN_PORT)),
						TIMEOUT);
				s.setSoTimeout(TIMEOUT);
				s.getOutputStream().write("LEECH\n".getBytes(StandardCharsets.US_ASCII));
				InputStream in = s.getInputStream();
				for (int n = in.read(buf); n >= 0 && System.nanoTime() < end; n = in.read(buf)) {
					received += n;
				}
			} catch (IOException e) {
				try {
					Thread.sleep(Math.max(0, Math.min(500, (end - System.nanoTime()) / 1000000L)));
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
		return rate(received, start);
	}

	/**
	 * The test peer listens on a free loopback port; the host connects, names the direction and
	 * the stream cipher's key (AES in CTR mode, or "-" for none) and transfers zeros for
	 * SPEED_TEST_MILLIS. The receiving side checks every byte.
	 */
	public int testSpeed(boolean download, boolean encrypted) throws IOException {
		byte[] key = new byte[32];
		random.nextBytes(key);
		String keyText = encrypted ? HexFormat.of().formatHex(key) : "-";
		try (ServerSocket peerServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			peerServer.setSoTimeout(TIMEOUT);
			Thread peer = new Thread(() -> testPeer(peerServer), "Host speed test peer");
			peer.setDaemon(true);
			peer.start();
			try (Socket s = new Socket()) {
				s.connect(peerServer.getLocalSocketAddress(), TIMEOUT);
				s.setSoTimeout(TIMEOUT);
				s.getOutputStream().write(((download ? "DOWNLOAD " : "UPLOAD ") + keyText + "\n").getBytes(StandardCharsets.US_ASCII));
				long start = System.nanoTime();
				if (download) {
					long received = receive(s.getInputStream(), cipher(Cipher.DECRYPT_MODE, keyText), MAX_DOWNLOAD,
							SPEED_TEST_MILLIS);
					return rate(received, start);
				}
				send(s.getOutputStream(), cipher(Cipher.ENCRYPT_MODE, keyText), MAX_UPLOAD, SPEED_TEST_MILLIS);
				s.shutdownOutput();
				String reply = readLine(s.getInputStream());
				try {
					return rate(Long.parseLong(reply), start);
				} catch (NumberFormatException e) {
					throw new IOException("test peer: " + reply);
				}
			}
		}
	}

	private void testPeer(ServerSocket peerServer) {
		try (Socket s = peerServer.accept()) {
			s.setSoTimeout(TIMEOUT);
			String[] request = readLine(s.getInputStream()).split(" ");
			if (request[0].equals("DOWNLOAD")) {
				send(s.getOutputStream(), cipher(Cipher.ENCRYPT_MODE, request[1]), null, Long.MAX_VALUE);
			} else {
				String reply;
				try {
					reply = "" + receive(s.getInputStream(), cipher(Cipher.DECRYPT_MODE, request[1]), null, Long.MAX_VALUE);
				} catch (IOException e) {
					reply = e.getMessage();
				}
				s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
			}
		} catch (IOException e) {
			// the host ended the test
		}
	}

	private static Cipher cipher(int mode, String keyText) throws IOException {
		if (keyText.equals("-")) {
			return null;
		}
		byte[] key = HexFormat.of().parseHex(keyText);
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Writes zeros, through the cipher when one is given, for the time given, paced to the limit setting. */
	private static long send(OutputStream out, Cipher cipher, String limitKey, long millis) throws IOException {
		byte[] data = new byte[CHUNK];
		long start = System.nanoTime();
		long sent = 0;
		while (millis == Long.MAX_VALUE || System.nanoTime() - start < millis * 1000000L) {
			out.write(cipher == null ? data : cipher.update(data));
			sent += CHUNK;
			pace(sent, start, limitKey);
		}
		return sent;
	}

	/**
	 * Reads for the time given or until the sender stops, paced to the limit setting; every byte,
	 * deciphered when a cipher is given, must be a zero.
	 */
	private static long receive(InputStream in, Cipher cipher, String limitKey, long millis) throws IOException {
		byte[] buf = new byte[CHUNK];
		long start = System.nanoTime();
		long received = 0;
		while (millis == Long.MAX_VALUE || System.nanoTime() - start < millis * 1000000L) {
			int n = in.read(buf);
			if (n < 0) {
				break;
			}
			byte[] plain = cipher == null ? buf : cipher.update(buf, 0, n);
			for (int i = 0; i < n; i++) {
				if (plain[i] != 0) {
					throw new IOException("data corrupted after " + (received + i) + " bytes");
				}
			}
			received += n;
			pace(received, start, limitKey);
		}
		return received;
	}

	/** Waits until the bytes moved since start fit the limit setting (KB/s, 0 for none). */
	private static void pace(long bytes, long start, String limitKey) throws IOException {
		int limit = limitKey == null ? 0 : COConfigurationManager.getIntParameter(limitKey);
		if (limit > 0) {
			long ahead = (long) (start + bytes * 1e9 / (limit * 1024.0)) - System.nanoTime();
			if (ahead > 0) {
				try {
					Thread.sleep(ahead / 1000000L, (int) (ahead % 1000000L));
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
	}

	private static int rate(long bytes, long start) {
		long nanos = Math.max(1, System.nanoTime() - start);
		return (int) Math.min(Integer.MAX_VALUE, bytes * 1e9 / nanos);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0 || line.length() > 200) {
				throw new IOException("no line");
			}
			line.append((char) c);
		}
		return line.toString();
	}
}
