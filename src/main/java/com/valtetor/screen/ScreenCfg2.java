/*
 * Keeps one brightness byte, stores it in SharedPreferences and packs it into a 'G2' image: a
 * 16-byte header with the size and a CRC32, then a misc SUID header and a 24-byte misc block.
 */
package com.valtetor.screen;

import android.content.SharedPreferences;

import com.valtetor.jni.JniNative;
import com.valtetor.prog.Suid;
import com.valtetor.tools.GlobalDefine;

public class ScreenCfg2 {
	// SUID
	private static final short jhsuid_ver_gpu_misc = 0;
	private static final short jhsuid_suid_gpu_misc = 11;

	// size
	private static final short size_head = 16;
	private static final short size_gpu_misc = 24;

	private byte mBrightness;

	private JniNative mNative = new JniNative();

	public void loadConfig(SharedPreferences mPreferences) {
		// The int is cast to byte, so 200 becomes 0xC8 (-56); saveConfig stores -56 and the same
		// byte reloads.
		mBrightness = (byte) mPreferences.getInt("mBrightness", GlobalDefine.DEFALUT_SCREEN_LUM);
	}

	public void saveConfig(SharedPreferences mPreferences) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("mBrightness", mBrightness);
		editor.commit();
	}

	public byte getmBrightness() {
		return mBrightness;
	}

	public void setmBrightness(byte mBrightness) {
		this.mBrightness = mBrightness;
	}

	public byte[] getData() {
		byte[] data = null;

		byte[] data_suidMisc = null;
		byte[] screenCfg = null;

		/*
		 * gurp misc size_misc
		 */
		do {
			// gurp suid of misc
			Suid suidMisc = new Suid(jhsuid_suid_gpu_misc, jhsuid_ver_gpu_misc, size_gpu_misc);
			data_suidMisc = suidMisc.getData();
			// A null header breaks out of the do-while(false), and the method returns null.
			if (data_suidMisc == null)
				break;
			screenCfg = new byte[data_suidMisc.length + size_gpu_misc];

			int offset = 0;
			// gurp suid of misc end

			// brightness
			System.arraycopy(data_suidMisc, 0, screenCfg, offset, data_suidMisc.length);
			offset += data_suidMisc.length;
			screenCfg[offset] = mBrightness;
			// Brightness is payload byte 0; bytes 1-19 stay zero, and the last four hold 24, the
			// payload length, little-endian.
			offset += 20;

			// size
			screenCfg[offset] = (byte) (size_gpu_misc >> 0);
			screenCfg[offset + 1] = (byte) (size_gpu_misc >> 8);
			screenCfg[offset + 2] = (byte) (size_gpu_misc >> 16);
			screenCfg[offset + 3] = (byte) (size_gpu_misc >> 24);

			// gurp total
			int data_size = size_head + screenCfg.length;
			// With an 8-byte SUID header the image is 16 + 8 + 24 = 48 bytes.
			data = new byte[data_size];
			offset = size_head;
			System.arraycopy(screenCfg, 0, data, offset, screenCfg.length);

			// Same header and CRC layout as ScreenCfg1: size at 4-7, CRC32 over bytes 0-7 and 12
			// onward stored at 8-11, 0x10 at 12.
			data[0] = (byte) 'G';
			data[1] = (byte) '2';
			data[2] = (byte) 0;
			data[3] = (byte) 0;
			data[4] = (byte) (data_size >> 0);
			data[5] = (byte) (data_size >> 8);
			data[6] = (byte) (data_size >> 16);
			data[7] = (byte) (data_size >> 24);
			data[12] = (byte) (0x10);
			data[13] = (byte) (0x00);
			data[14] = (byte) (0x00);
			data[15] = (byte) (0x00);

			try {
				int crc_head = mNative.CalcCRC32(JniNative.CRC32_INIT, data, 0, 8);
				int crc_data = mNative.CalcCRC32(crc_head, data, 12, data.length - 12);
				int crc = ~crc_data;

				data[8] = (byte) (crc >> 0);
				data[9] = (byte) (crc >> 8);
				data[10] = (byte) (crc >> 16);
				data[11] = (byte) (crc >> 24);
			} catch (Exception e) {
				// A failed native CRC call makes the method return null.
				data = null;
			}

		} while (false);

		return data;
	}
}
