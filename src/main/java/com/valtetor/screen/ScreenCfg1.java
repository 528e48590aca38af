/*
 * Holds screen settings (type, width, height, OE and DATA flags, ST and SCK values), stores them
 * in SharedPreferences, and turns them into a binary image or reads them back from one. The
 * constructor loads the entry list from ScreenData. getData picks the entry whose id equals mType
 * and wraps its module bytes, its route bytes and a 36-byte cfg block in SUID headers. It then
 * patches the info1 byte with the flags and adds a 16-byte 'G1' header with a CRC32 in front.
 * parseCfg1 works the other way: it finds the list entry that matches an image's module and route,
 * then restores the settings from the image.
 */
package com.valtetor.screen;

import android.content.SharedPreferences;

import com.valtetor.jni.JniNative;
import com.valtetor.prog.Suid;
import com.valtetor.tools.Convert;
import com.valtetor.tools.GlobalDefine;

import java.util.List;

public class ScreenCfg1 {
	// SUID
	private static final short jhsuid_ver_gpu_cfg = 0;
	private static final short jhsuid_ver_gpu_mod = 0;
	private static final short jhsuid_ver_gpu_route = 0;
	private static final short jhsuid_suid_gpu_cfg = 10;
	private static final short jhsuid_suid_gpu_mod = 12;
	private static final short jhsuid_suid_gpu_route = 13;

	// size
	private static final short size_head = 16;
	/**
	 * Payload lengths without their SUID headers; getData rejects a module whose length is not
	 * exactly size_mod.
	 */
	private static final short size_cfg = 36;
	private static final short size_mod = 56;

	private short mType = 1;
	private short mWidth = 32;
	private short mHeight = 16;
	private boolean mOE = false;
	private boolean mDATA = false;
	private byte mST = 0;
	private byte mSCK = 0;

	/**
	 * Set only by parseCfg1, from the int read at module index 4; it stays 0 until a parse
	 * succeeds.
	 */
	private int mInfo1;
	private List<ScreenData.BaseCfg> mList;
	private JniNative mNative = new JniNative();

	/**
	 * The XML is parsed again for each instance; if parsing fails, the list is empty and getData
	 * then returns null.
	 */
	public ScreenCfg1() {
		ScreenData mData = new ScreenData();
		mList = mData.getCfgFromXml();
	}

	/*
	 * load & save config
	 */
	public void loadConfig(SharedPreferences mPreferences) {
		// Stored ints are cast down, so values outside the short or byte range are truncated; a
		// byte of 200 is saved as -56 and reloads as the same byte.
		mType = (short) mPreferences.getInt("mType", 1);
		mWidth = (short) mPreferences.getInt("mWidth", GlobalDefine.DEFALUT_SCREEN_WIDTH);
		mHeight = (short) mPreferences.getInt("mHeight", GlobalDefine.DEFALUT_SCREEN_HEIGHT);
		mOE = mPreferences.getBoolean("mOE", false);
		mDATA = mPreferences.getBoolean("mDATA", false);
		mST = (byte) mPreferences.getInt("mST", 0);
		mSCK = (byte) mPreferences.getInt("mSCK", 0);
	}

	public void saveConfig(SharedPreferences mPreferences) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("mType", mType);
		editor.putInt("mWidth", mWidth);
		editor.putInt("mHeight", mHeight);
		editor.putBoolean("mOE", mOE);
		editor.putBoolean("mDATA", mDATA);
		editor.putInt("mST", mST);
		editor.putInt("mSCK", mSCK);
		editor.commit();
	}

	/*
	 * get & set
	 */
	public short getmType() {
		return mType;
	}

	public void setmType(short mType) {
		this.mType = mType;
	}

	public short getmWidth() {
		return mWidth;
	}

	public void setmWidth(short mWidth) {
		this.mWidth = mWidth;
	}

	public short getmHeight() {
		return mHeight;
	}

	public void setmHeight(short mHeight) {
		this.mHeight = mHeight;
	}

	public boolean ismOE() {
		return mOE;
	}

	public void setmOE(boolean mOE) {
		this.mOE = mOE;
	}

	public boolean ismDATA() {
		return mDATA;
	}

	public void setmDATA(boolean mDATA) {
		this.mDATA = mDATA;
	}

	public byte getmST() {
		return mST;
	}

	public void setmST(byte mST) {
		this.mST = mST;
	}

	public byte getmSCK() {
		return mSCK;
	}

	public void setmSCK(byte mSCK) {
		this.mSCK = mSCK;
	}

	public byte getmInfo1() {
		return (byte) mInfo1;
	}

	/*
	 * convert cfg into byte[]
	 */
	public byte[] getData() {
		byte[] data = null;

		String str_mod = null;
		String str_route = null;
		byte[] data_mod = null;
		byte[] data_route = null;
		byte[] data_suidCfg = null;

		/*
		 * get config data
		 */
		for (int i = 0; i < mList.size(); i++) {
			// Ids are parsed as ints and compared with mType; the loop has no break, so if ids
			// repeat the last match wins, and a non-numeric id throws NumberFormatException.
			String id = mList.get(i).getmID();
			int nID = Integer.valueOf(id);

			if (nID == mType) {
				str_mod = mList.get(i).getmMod();
				str_route = mList.get(i).getmRoute();

				data_mod = Convert.convertStringToByte(str_mod);
				data_route = Convert.convertStringToByte(str_route);
			}
		}

		// No matching entry or a failed conversion makes the method return null, as does a module
		// that is not 56 bytes long.
		if (data_mod == null | data_route == null)
			return data;

		/*
		 * check len
		 */
		if (data_mod.length != size_mod)
			return data;

		/*
		 * gurp route size_route route_mod cfg_size cfg_infromation
		 */
		do {
			// gurp suid of route
			Suid suidRoute = new Suid(jhsuid_suid_gpu_route, jhsuid_ver_gpu_route, data_route.length);
			// The route block is this header followed by the raw route bytes; a null header breaks
			// out of the do-while(false) with data still null.
			byte[] data_suidRoute = suidRoute.getData();
			if (data_suidRoute == null)
				break;

			byte[] data_route2 = new byte[data_route.length + data_suidRoute.length];
			System.arraycopy(data_suidRoute, 0, data_route2, 0, data_suidRoute.length);
			System.arraycopy(data_route, 0, data_route2, data_suidRoute.length, data_route.length);

			// do gurp route end

			// gurp suid of mod
			Suid suidMod = new Suid(jhsuid_suid_gpu_mod, jhsuid_ver_gpu_mod, data_route2.length + size_mod);
			// The module header's length counts the wrapped route block as well as the 56 module
			// bytes; the route block is placed right after the module block in the output.
			byte[] data_suidMod2 = suidMod.getData();
			if (data_suidMod2 == null)
				break;

			byte[] data_module2 = new byte[data_suidMod2.length + size_mod];
			int offset = 0;
			System.arraycopy(data_suidMod2, 0, data_module2, offset, data_suidMod2.length);
			offset += data_suidMod2.length;
			System.arraycopy(data_mod, 0, data_module2, offset, size_mod);
			// do gurp mod end

			// change the info1
			byte OE = (byte) (mOE == false ? 0 : 1);
			byte DATA = (byte) (mDATA == false ? 0 : 1);

			// Bytes 4 and 5 are combined, but the mask below keeps only bits 0-1 of byte 4, so the
			// rest comes from the settings.
			int mod_info1 = data_module2[offset + 4] | (data_module2[offset + 5] << 4);
			mod_info1 &= 0x03;
			// Bit 2 is OE, bit 3 is DATA, bits 4-5 are ST and bits 6-7 are SCK. Example: low bits
			// 01, OE on, DATA off, ST 1 and SCK 2 give 0x01|0x04|0x10|0x80 = 0x95.
			mod_info1 |= (OE << 2 | DATA << 3 | (mST << 4) | ((mST & 2) >> 1) << 5 | (mSCK << 6) | ((mSCK & 2) >> 1) << 7);
			// Only byte 4 is rewritten; the cast drops bits above 7, and byte 5 keeps the value
			// from the entry.
			data_module2[offset + 4] = (byte) (mod_info1 >> 0);

			// gurp cfg size_cfg line_point col_point info1 info1_t otp mtp_t
			// sta_ver
			Suid suidCfg = new Suid(jhsuid_suid_gpu_cfg, jhsuid_ver_gpu_cfg, size_cfg);
			data_suidCfg = suidCfg.getData();
			if (data_suidCfg == null)
				break;

			byte[] screenCfg = new byte[data_suidCfg.length + size_cfg];
			offset = 0;
			System.arraycopy(data_suidCfg, 0, screenCfg, offset, data_suidCfg.length);
			offset += data_suidCfg.length;

			// line_point
			screenCfg[offset] = (byte) (mWidth >> 0);
			// Width and height are little-endian in payload bytes 0-3; parseCfg1 reads them back
			// from indexes 0 and 2.
			screenCfg[offset + 1] = (byte) (mWidth >> 8);
			// col_point
			screenCfg[offset + 2] = (byte) (mHeight >> 0);
			screenCfg[offset + 3] = (byte) (mHeight >> 8);

			offset += 4;

			// info1
			screenCfg[offset] = (byte) (0x02);
			// The cfg block's info1 is the constant 0x02; info1_t at bytes 8-11 stays zero because
			// new arrays are zero-filled.
			screenCfg[offset + 1] = (byte) (0);
			screenCfg[offset + 2] = (byte) (0);
			screenCfg[offset + 3] = (byte) (0);
			offset += 4;
			// info1_t
			offset += 4;

			// ota
			screenCfg[offset] = (byte) (400 >> 0);// ota
			// 400 goes little-endian into bytes 12-13; bytes 14-31 are skipped and stay zero.
			screenCfg[offset + 1] = (byte) (400 >> 8);
			offset += 2;

			// mtp_t
			offset += 14;
			offset += 4;

			// sta_ver
			screenCfg[offset] = (byte) (36 >> 00);
			// The last four payload bytes hold 36, the payload length, ending exactly at byte 35.
			screenCfg[offset + 1] = (byte) (36 >> 8);
			screenCfg[offset + 2] = (byte) (36 >> 16);
			screenCfg[offset + 3] = (byte) (36 >> 24);

			// gurp total
			int data_size = size_head + data_route2.length + data_module2.length + screenCfg.length;
			// Blocks follow the header in the order module, route, cfg. With 8-byte SUID headers,
			// a 20-byte route gives 16 + 64 + 28 + 44 = 152 bytes.
			data = new byte[data_size];
			offset = size_head;
			System.arraycopy(data_module2, 0, data, offset, data_module2.length);
			offset += data_module2.length;
			System.arraycopy(data_route2, 0, data, offset, data_route2.length);
			offset += data_route2.length;
			System.arraycopy(screenCfg, 0, data, offset, screenCfg.length);

			// The header must be complete before the CRC is taken: 'G','1', zeros, the total size
			// at 4-7, and 0x10 at 12.
			data[0] = (byte) 'G';
			data[1] = (byte) '1';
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
				// The CRC covers bytes 0-7 and then 12 to the end, skipping its own field at 8-11;
				// it is complemented and then stored little-endian.
				int crc_data = mNative.CalcCRC32(crc_head, data, 12, data.length - 12);
				int crc = ~crc_data;

				data[8] = (byte) (crc >> 0);
				data[9] = (byte) (crc >> 8);
				data[10] = (byte) (crc >> 16);
				data[11] = (byte) (crc >> 24);
			} catch (Exception e) {
				// Any exception from the native CRC call discards the whole image.
				data = null;
			}

		} while (false);

		return data;
	}

	/*
	 * compare arrays with array_offset
	 */
	private boolean compareArray(byte[] ref, int ref_offset, byte[] cmp, int cmp_offset) {
		// Compares ref from ref_offset to its end with cmp from cmp_offset to its end; parts of
		// different lengths are unequal.
		if (ref.length - ref_offset != cmp.length - cmp_offset)
			return false;
		boolean res = true;

		for (int i = 0; i < ref.length - ref_offset; i++) {
			if (ref[i + ref_offset] != cmp[i + cmp_offset]) {
				res = false;
				break;
			}
		}

		return res;
	}

	/**
	 * Expects the layout getData writes, with 8-byte SUID headers; the route length is whatever
	 * remains after 132 fixed bytes. Returns true and restores the settings only when a list entry
	 * matches.
	 */
	public boolean parseCfg1(byte[] rdata) {
		boolean res = false;

		int offset = size_head;

		byte[] route = null;
		byte[] module = null;
		byte[] screenCfg = null;

		// This copy runs before the route_size check, so rdata must hold at least 16 + 8 + 56 = 80
		// bytes.
		module = new byte[size_mod];
		offset += 8;
		System.arraycopy(rdata, offset, module, 0, size_mod);
		offset += size_mod;

		// Example: a 152-byte image gives 152 - 132 = 20 route bytes; anything under 132 bytes
		// returns false.
		int route_size = rdata.length - size_head - 8 - size_mod - 8 - size_cfg - 8;

		if (route_size < 0)
			return res;

		route = new byte[route_size];
		offset += 8;
		System.arraycopy(rdata, offset, route, 0, route_size);
		offset += route_size;

		screenCfg = new byte[size_cfg];
		offset += 8;
		System.arraycopy(rdata, offset, screenCfg, 0, size_cfg);

		// Entries are tried in list order, and the first full match ends the search.
		for (int i = 0; i < mList.size(); i++) {
			boolean flag = true;
			String str_mod = mList.get(i).getmMod();
			String str_route = mList.get(i).getmRoute();

			byte[] data_mod = Convert.convertStringToByte(str_mod);
			byte[] data_route = Convert.convertStringToByte(str_route);

			// first 4 bytes of module
			int i_mod_ver = 0;
			for (i_mod_ver = 0; i_mod_ver < 4; i_mod_ver++) {
				if (data_mod[i_mod_ver] != module[i_mod_ver]) {
					flag = false;
				}
			}

			int info1_r = Convert.bytesToInt(module, 4);
			int info1_l = Convert.bytesToInt(data_mod, 4);

			// low 2 bits of info1
			if (flag == true) {
				// Only bits 0-1 are compared because getData overwrites bits 2-7 of byte 4 with
				// the settings.
				if ((info1_r & 0x03) != (info1_l & 0x03)) {
					flag = false;
				}
			}

			// module
			if (flag == true) {
				// From byte 8 on, the module and the entry must match in both length and content.
				flag = compareArray(module, 8, data_mod, 8);
			}

			// route
			if (flag == true) {
				flag = compareArray(route, 0, data_route, 0);
			}

			if (flag == true) {
				mType = (short) i;
				res = true;
				break;
			}
		}

		if (res == true) {
			mInfo1 = Convert.bytesToInt(module, 4);
			// Decodes the bits that getData packs: 0x95 gives OE on, DATA off, ST 1 and SCK 2.
			mOE = ((mInfo1 & 0x04) >> 2 == 1) ? true : false;
			mDATA = ((mInfo1 & 0x08) >> 3 == 1) ? true : false;

			mST = (byte) ((mInfo1 & 0x30) >> 4);
			mSCK = (byte) ((mInfo1 & 0xC0) >> 6);

			mWidth = Convert.bytesToShort(screenCfg, 0);
			mHeight = Convert.bytesToShort(screenCfg, 2);
		}

		return res;
	}
}
