/*
 * Calls Packet directly against the rule's stub controller, with no screen, using G1 files built
 * by g1. A 3000-byte file must be sent and read back byte for byte. A file with one flipped bit
 * must return the controller's error code in mRes.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtetor.comm.Packet;
import com.valtetor.jni.JniNative;
import com.valtetor.stubs.LedController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
	@Rule
	public final AppHost.Controller controller = new AppHost.Controller();

	/** A G1 file of this length with its own length and CRC, as ScreenCfg1 writes them. */
	static byte[] g1(int length) {
		byte[] f = new byte[length];
		// Bytes from 16 onward get a pattern so that a piece put in the wrong place would show.
		// Bytes 2, 3 and 12 to 15 stay zero.
		for (int i = 16; i < length; i++)
			f[i] = (byte) (i * 31);
		f[0] = 'G';
		f[1] = '1';
		for (int i = 0; i < 4; i++)
			f[4 + i] = (byte) (length >> (8 * i));
		JniNative n = new JniNative();
		// The CRC is seeded with ~0 and inverted at the end. It covers bytes 0 to 7 and then 12 to
		// the end, skipping its own field at 8 to 11. A length of 3000 is stored as B8 0B 00 00.
		int crc = ~n.CalcCRC32(n.CalcCRC32(~0, f, 0, 8), f, 12, length - 12);
		for (int i = 0; i < 4; i++)
			f[8 + i] = (byte) (crc >> (8 * i));
		return f;
	}

	@Test
	public void aScreenConfigOverOneFrameGoesAndComesBackInPieces() {
		Packet p = new Packet(AppHost.config());
		byte[] big = g1(3000);
		assertEquals(Packet.mErrorOk, p.commScreenCfg1(big).mRes);
		assertArrayEquals(big, controller.device.g1);
		Packet.CJhaResult read = p.commReadCfg1();
		assertEquals(Packet.mErrorOk, read.mRes);
		assertArrayEquals(big, read.mData);
	}

	@Test
	public void anErrorReplyGivesTheControllersCode() {
		Packet p = new Packet(AppHost.config());
		byte[] bad = g1(100);
		// The bit is flipped after the CRC is written, so the stored CRC no longer matches.
		// Nothing is kept on the device, so the read that follows finds nothing.
		bad[50] ^= 1;
		assertEquals(LedController.E_CRC, p.commScreenCfg1(bad).mRes);
		assertEquals(LedController.E_EMPTY, p.commReadCfg1().mRes);
	}
}
