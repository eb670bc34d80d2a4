/*
 * Stand-in for the smart card reader of an SPP-R215 printer, reached over the Network bus: not the maker's code or
 * firmware. A TCP server on 127.0.0.1 at a free port (port) that reads the frames the JavaPOS smart card services
 * send and answers each one in a single write, computed from the request and the slot's state (card: a card sits
 * in the slot; powered: the card is powered).
 *   1F 53 fn L M data (com.fenvilia.printer.SPP_R215's commands), answered 02 80 n d1..dn FF:
 *     01 status -> 00, card bits (01 powered, 08 card); 02 read -> 00, the request + "9000" (FE when no card;
 *     powers the card); 03 power down -> 00; 04 ISO/EMV mode -> 00 for 1 or 2, else 01; 05 slot -> the slot digit.
 *   1F 54 00 L M frame: the reader module's own protocol, passed through; a lone 06 (ACK) is not answered.
 *     Nice (ksnet false): 02 cmd len(2, BCD) data LRC. A bad LRC or a command other than 31, 6C and C4 gets NAK (15).
 *       31 system information -> 02 31 len INFO LRC; 6C credit -> result 00 + CARD, no answer without a card;
 *       C4 card reading event -> result 00 + '1' with a card in the slot, '0' without.
 *     KsNet (ksnet true): 02 len(2) cmd data 03 LRC, answered 02 len(2) cmd|10 data 03 LRC (len = data + 2).
 *       C0 + device code (2) + 31 -> the device code + INFO; C0 with no data (cancel) -> no answer;
 *       C4 integrity -> "00"; C2 credit -> CARD + account number (12); C5 fallback -> CARD + "=" + amount;
 *       credit and fallback give no answer without a card (the reader waits for one);
 *       with error set, every command but cancel is answered with those two bytes (the reader's result code).
 * clients counts the connections open now.
 */
package dortatro.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class SppR215Reader {
	public static final String INFO = "SPP-R215 IC READER V1.00";
	public static final String CARD = "9410000000001234";
	public final int port;
	public final AtomicInteger clients = new AtomicInteger();
	public volatile boolean card = true;
	public volatile boolean powered;
	public volatile byte[] error;
	private final boolean ksnet;
	private final ServerSocket server;

	public SppR215Reader(boolean ksnet) throws IOException {
		this.ksnet = ksnet;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					clients.incrementAndGet();
					Thread t = new Thread(() -> serve(socket));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] head = new byte[5];
				in.readFully(head);
				byte[] data = new byte[(head[3] & 0xFF) | (head[4] & 0xFF) << 8];
				in.readFully(data);
				byte[] reply = head[1] == 0x53 ? command(head[2], data)
						: data.length == 1 && data[0] == 0x06 ? null : ksnet ? ksnet(data) : nice(data);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the service disconnected
		} finally {
			clients.decrementAndGet();
		}
	}

	private byte[] command(int fn, byte[] data) {
		byte[] d;
		if (fn == 0x01) {
			d = new byte[] { 0, (byte) ((powered ? 0x01 : 0) | (card ? 0x08 : 0)) };
		} else if (fn == 0x02) {
			powered = card;
			d = card ? concat(new byte[] { 0 }, data, "9000".getBytes()) : new byte[] { (byte) 0xFE };
		} else if (fn == 0x03) {
			powered = false;
			d = new byte[] { 0 };
		} else if (fn == 0x04) {
			d = new byte[] { (byte) (data[0] == 1 || data[0] == 2 ? 0 : 1) };
		} else {
			d = data;
		}
		return concat(new byte[] { 0x02, (byte) 0x80, (byte) d.length }, d, new byte[] { (byte) 0xFF });
	}

	private byte[] nice(byte[] f) {
		byte lrc = 0;
		for (byte b : f) lrc ^= b;
		int cmd = f[1] & 0xFF;
		if (lrc != 0 || (cmd != 0x31 && cmd != 0x6C && cmd != 0xC4)) {
			return new byte[] { 0x15 };
		}
		if (cmd == 0x6C && !card) {
			return null;
		}
		byte[] d = cmd == 0x31 ? ascii(INFO) : cmd == 0xC4 ? new byte[] { 0, (byte) (card ? '1' : '0') }
				: concat(new byte[] { 0 }, ascii(CARD));
		byte[] frame = concat(new byte[] { 0x02, (byte) cmd, (byte) (d.length / 1000 % 10 << 4 | d.length / 100 % 10),
				(byte) (d.length / 10 % 10 << 4 | d.length % 10) }, d, new byte[1]);
		for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	private byte[] ksnet(byte[] f) {
		int cmd = f[3] & 0xFF;
		byte[] data = Arrays.copyOfRange(f, 4, f.length - 2);
		byte[] d;
		if (error != null && data.length > 0) {
			d = error;
		} else if (cmd == 0xC0) {
			if (data.length == 0) return null;
			d = concat(Arrays.copyOf(data, 2), ascii(" " + INFO));
		} else if (cmd == 0xC4) {
			d = ascii("00");
		} else if ((cmd == 0xC2 || cmd == 0xC5) && card) {
			d = cmd == 0xC2 ? concat(ascii(CARD), Arrays.copyOf(data, 12))
					: ascii(CARD + "=" + ((data[19] & 0xFF) << 8 | data[20] & 0xFF));
		} else {
			return null;
		}
		byte[] frame = concat(new byte[] { 0x02, (byte) ((d.length + 2) >> 8), (byte) (d.length + 2), (byte) (cmd | 0x10) },
				d, new byte[] { 0x03, 0 });
		for (int i = 1; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}
}
