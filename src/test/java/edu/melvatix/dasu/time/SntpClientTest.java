/*
 * Checks SntpClient.getOffset against a one-shot responder thread bound to loopback port 123 whose
 * clock runs 5 s ahead, then checks that a second query throws IOException once that socket has
 * been closed by try-with-resources.
 */
package edu.melvatix.dasu.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * The clock offset from an SNTP responder on 127.0.0.1:123 (the tests run as root) whose clock runs
 * 5 s ahead of ours.
 */
class SntpClientTest {

	@Test
	void offsetFromLocalResponderAndNoAnswer() throws Exception {
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123))) {
			Thread responder = new Thread(() -> {
				try {
					DatagramPacket request = new DatagramPacket(new byte[48], 48);
					server.receive(request);
					byte[] reply = new byte[48];
					reply[0] = 0x1C; // version 3, mode 4 (server)
					reply[1] = 2;
					// Copies the request's transmit timestamp (bytes 40 to 47) into the reply's
					// originate field (byte 24), as an SNTP server does, so the client can pair
					// the reply with its request.
					System.arraycopy(request.getData(), 40, reply, 24, 8);
					long now = System.currentTimeMillis() + 5000;
					write(reply, 32, now);
					write(reply, 40, now);
					server.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
				} catch (IOException e) {
				}
			});
			responder.start();
			long offset = SntpClient.getOffset("127.0.0.1");
			assertEquals(-5000, offset, 50);
		}
		// nobody answers on port 123 now
		assertThrows(IOException.class, () -> SntpClient.getOffset("127.0.0.1"));
	}

	private static void write(byte[] data, int offset, long millis) {
		// Converts Unix milliseconds into the 64-bit NTP timestamp, where 2208988800 is the number
		// of seconds from 1900 to 1970; for example, 1500 ms gives seconds 2208988801 and fraction
		// 500 × 2^32 / 1000 = 0x80000000, written big-endian by the loop.
		long seconds = millis / 1000 + 2208988800L;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--, seconds >>= 8, fraction >>= 8) {
			data[offset + i] = (byte) seconds;
			data[offset + 4 + i] = (byte) fraction;
		}
	}
}
