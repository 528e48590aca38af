package com.valtetor.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * A stand-in for the LED sign controller, not the device itself: it listens on 127.0.0.1, TCP and
 * UDP port 30000, speaks the app's frame, keeps what it is sent and answers reads from that state,
 * printing one line per request. Start: java stubs/com/valtetor/stubs/LedController.java
 */
public class LedController {
	public static final int PORT = 30000;
	// error codes of this stand-in, sent in an error reply (flags 0xC0)
	public static final int E_LENGTH = 1, E_CRC = 2, E_EMPTY = 3, E_FUNCTION = 4, E_SEQUENCE = 5, E_HARDWARE = 6;
	/** A read of a config longer than this is answered with 10 (fetch it in pieces). */
	public static final int MAX_WHOLE = 1392;

	// identity
	public int hwid = 0x01020304, hwver = 0x02000000, swver = 0x01000000;
	// what it was sent
	public byte[] g1, g2, program, timedPower, firmware;
	public Boolean power;
	public Integer clock;
	public String ssid, password;

	private ServerSocket tcp;
	private DatagramSocket udp;

	public static void main(String[] args) throws Exception {
		new LedController().start();
		System.out.println("LED controller stand-in on 127.0.0.1:" + PORT + " (TCP and UDP)");
		Thread.currentThread().join();
	}

	public LedController start() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new java.net.InetSocketAddress(lo, PORT));
		udp = new DatagramSocket(PORT, lo);
		thread(this::acceptLoop);
		thread(this::udpLoop);
		return this;
	}

	public void stop() throws IOException {
		tcp.close();
		udp.close();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void log(String line) {
		System.out.println("[controller] " + line);
	}

	private void udpLoop() {
		byte[] buf = new byte[1410];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] f = Arrays.copyOf(p.getData(), p.getLength());
				if (f.length < 10 || f[0] != 0x4A || f[9] != 0)
					continue;
				log("search from " + p.getAddress().getHostAddress());
				byte[] r = reply(f, 0x80, concat(le(hwid), le(swver)));
				udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				thread(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One connection: frames in, a reply to each. Piece-wise transfers live as long as it does. */
	private void serve(Socket s) {
		Transfer t = new Transfer();
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] head = new byte[6];
				try {
					in.readFully(head);
				} catch (IOException eof) {
					return;
				}
				int len = ((head[4] & 0xff) << 8 | (head[5] & 0xff)) + 6;
				if (head[0] != 0x4A || len < 10) {
					log("bad frame, closing");
					return;
				}
				byte[] f = Arrays.copyOf(head, len);
				in.readFully(f, 6, len - 6);
				byte[] data = Arrays.copyOfRange(f, 10, len);
				byte[] r;
				try {
					r = reply(f, 0x80, handle(f[9], data, t));
				} catch (Fail e) {
					log("function " + f[9] + " refused: error " + e.code + " (" + e.getMessage() + ")");
					r = reply(f, 0xC0, new byte[] { (byte) e.code, (byte) (e.code >> 8) });
				}
				out.write(r);
				out.flush();
			}
		} catch (IOException e) {
			log("connection: " + e);
		}
	}

	static class Fail extends Exception {
		final int code;

		Fail(int code, String why) {
			super(why);
			this.code = code;
		}
	}

	/** A file sent or read in pieces: header, pieces, then length and CRC. */
	static class Transfer {
		int function = -1, length, done;
		byte[] buf;
		int swver;
	}

	private synchronized byte[] handle(int function, byte[] d, Transfer t) throws Fail {
		switch (function) {
		case 1:
			log("sysinfo");
			return concat(le(hwid), le(hwver), le(swver));
		case 2:
		case 4:
		case 7:
			return receivePieces(function, d, t);
		case 3:
			need(d.length >= 4 && le(d, 0) == d.length - 4, "length");
			g1 = checkFile(Arrays.copyOfRange(d, 4, d.length), 'G', '1');
			log("screen config " + g1.length + " bytes");
			return new byte[0];
		case 5:
			need(d.length == 1, "length");
			power = d[0] != 0;
			log(power ? "power on" : "power off");
			return new byte[0];
		case 6:
			need(d.length >= 4 && le(d, 0) == d.length - 4, "length");
			g2 = checkFile(Arrays.copyOfRange(d, 4, d.length), 'G', '2');
			log("brightness " + (g2[24] & 0xff));
			return new byte[0];
		case 8:
			need(d.length == 4, "length");
			clock = le(d, 0);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			log("clock " + fmt.format(new Date(clock * 1000L)));
			return new byte[0];
		case 9:
			need(d.length == 96, "length");
			ssid = cstring(d, 0, 32);
			password = cstring(d, 32, 64);
			log("wifi ssid=" + ssid + " password=" + password);
			return new byte[0];
		case 10:
			if (g1 == null)
				throw new Fail(E_EMPTY, "no screen config");
			if (g1.length > MAX_WHOLE)
				throw new Fail(10, "screen config in pieces");
			log("read screen config");
			return concat(le(g1.length), g1);
		case 11:
			return sendPieces(d, t);
		case 12:
			need(d.length == 8, "length");
			timedPower = d;
			int timer = le(d, 4);
			log(String.format("timed power %s, open %02d:%02d, close %02d:%02d, days 0x%02x", d[0] != 0 ? "on" : "off",
					(timer >> 7) & 31, (timer >> 12) & 63, (timer >> 18) & 31, (timer >> 23) & 63, timer & 0x7f));
			return new byte[0];
		case 13:
			g1 = g2 = program = timedPower = null;
			power = null;
			clock = null;
			ssid = password = null;
			log("reset");
			return new byte[0];
		case 14:
			if (timedPower == null)
				throw new Fail(E_EMPTY, "no timed power");
			log("read timed power");
			return timedPower;
		default:
			throw new Fail(E_FUNCTION, "unknown function");
		}
	}

	private byte[] receivePieces(int function, byte[] d, Transfer t) throws Fail {
		if (d.length >= 8 && le(d, 0) == -1) {
			need(d.length == (function == 2 ? 16 : 8), "header length");
			t.function = function;
			t.length = le(d, 4);
			need(t.length > 0, "file length");
			t.buf = new byte[t.length];
			t.done = 0;
			if (function == 2) {
				t.swver = le(d, 12);
				if (le(d, 8) != hwid)
					throw new Fail(E_HARDWARE, "firmware for another hardware");
			}
			return new byte[0];
		}
		if (t.function != function)
			throw new Fail(E_SEQUENCE, "no transfer started");
		if (d.length == 8 && t.done == t.length) {
			t.function = -1;
			need(le(d, 0) == t.length, "final length");
			CRC32 crc = new CRC32();
			crc.update(d, 0, 4);
			crc.update(t.buf);
			if ((int) crc.getValue() != le(d, 4))
				throw new Fail(E_CRC, "transfer crc");
			if (function == 2) {
				swver = t.swver;
				firmware = t.buf;
				log("firmware " + t.length + " bytes, software version now " + Integer.toHexString(swver));
			} else if (function == 4) {
				g1 = checkFile(t.buf, 'G', '1');
				log("screen config " + g1.length + " bytes in pieces");
			} else {
				program = checkFile(t.buf, 'P', 'G');
				log("program " + program.length + " bytes");
			}
			return new byte[0];
		}
		need(d.length >= 8, "piece length");
		int off = le(d, 0), n = le(d, 4);
		if (off != t.done)
			throw new Fail(E_SEQUENCE, "piece at " + off + ", expected " + t.done);
		need(n > 0 && n == d.length - 8 && off + n <= t.length, "piece length");
		System.arraycopy(d, 8, t.buf, off, n);
		t.done += n;
		return new byte[0];
	}

	private byte[] sendPieces(byte[] d, Transfer t) throws Fail {
		if (g1 == null)
			throw new Fail(E_EMPTY, "no screen config");
		need(d.length == 4 || d.length == 8, "length");
		if (d.length == 4) {
			need(le(d, 0) == -1, "header");
			t.function = 11;
			log("read screen config in pieces, " + g1.length + " bytes");
			return le(g1.length);
		}
		if (t.function != 11)
			throw new Fail(E_SEQUENCE, "no transfer started");
		int off = le(d, 0), n = le(d, 4);
		if (off == g1.length) {
			CRC32 crc = new CRC32();
			crc.update(d, 0, 4);
			crc.update(g1);
			t.function = -1;
			if ((int) crc.getValue() != n)
				throw new Fail(E_CRC, "transfer crc");
			return new byte[0];
		}
		need(off >= 0 && off < g1.length && n > 0, "piece");
		n = Math.min(n, g1.length - off);
		return concat(le(off), le(n), Arrays.copyOfRange(g1, off, off + n));
	}

	/** A file's own header: type, length at 4..7, CRC at 8..11 over 0..7 and 12..end. */
	private static byte[] checkFile(byte[] f, char a, char b) throws Fail {
		need(f.length >= 16 && le(f, 4) == f.length, "file length");
		if (f[0] != a || f[1] != b)
			throw new Fail(E_SEQUENCE, "not a " + a + b + " file");
		CRC32 crc = new CRC32();
		crc.update(f, 0, 8);
		crc.update(f, 12, f.length - 12);
		if ((int) crc.getValue() != le(f, 8))
			throw new Fail(E_CRC, "file crc");
		return f;
	}

	private static void need(boolean ok, String what) throws Fail {
		if (!ok)
			throw new Fail(E_LENGTH, "bad " + what);
	}

	private static byte[] reply(byte[] req, int flags, byte[] data) {
		byte[] r = new byte[10 + data.length];
		r[0] = 0x4A;
		r[2] = req[2];
		r[3] = req[3];
		r[4] = (byte) ((r.length - 6) >> 8);
		r[5] = (byte) (r.length - 6);
		r[6] = r[7] = (byte) 0xff;
		r[8] = (byte) flags;
		r[9] = req[9];
		System.arraycopy(data, 0, r, 10, data.length);
		return r;
	}

	private static String cstring(byte[] d, int off, int max) {
		int n = 0;
		while (n < max && d[off + n] != 0)
			n++;
		return new String(d, off, n, StandardCharsets.UTF_8);
	}

	public static int le(byte[] d, int off) {
		return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | (d[off + 3] & 0xff) << 24;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
