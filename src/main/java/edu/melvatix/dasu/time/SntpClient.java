package edu.melvatix.dasu.time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330) over UDP port 123.
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int TIMEOUT = 5000;
	// seconds from 1900-01-01 (NTP's epoch) to 1970-01-01
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	/**
	 * How far the local clock runs ahead of the server's, in milliseconds.
	 * 
	 * @throws IOException when the server cannot be reached or does not answer in time
	 */
	public static long getOffset(String host) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT);
			byte[] buffer = new byte[48];
			// version 3, mode 3 (client)
			buffer[0] = 0x1B;
			long originate = System.currentTimeMillis();
			writeTimestamp(buffer, 40, originate);
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
			DatagramPacket response = new DatagramPacket(new byte[48], 48);
			socket.receive(response);
			long destination = System.currentTimeMillis();
			byte[] data = response.getData();
			long receive = readTimestamp(data, 32);
			long transmit = readTimestamp(data, 40);
			// server clock minus local clock, over the mean of both legs
			long serverAhead = ((receive - originate) + (transmit - destination)) / 2;
			return -serverAhead;
		} finally {
			socket.close();
		}
	}

	private static long readTimestamp(byte[] data, int offset) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (data[offset + i] & 0xff);
			fraction = (fraction << 8) | (data[offset + 4 + i] & 0xff);
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}

	private static void writeTimestamp(byte[] data, int offset, long time) {
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		long fraction = (time % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			data[offset + i] = (byte) (seconds & 0xff);
			data[offset + 4 + i] = (byte) (fraction & 0xff);
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
