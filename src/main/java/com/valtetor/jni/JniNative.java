package com.valtetor.jni;

public class JniNative {
	/**
	 * Seed value to pass as the starting crc32 argument.
	 */
	public static final int CRC32_INIT = 0xffffffff;
		
	//調用jni函數, 計算CRC32
	// The reflected CRC-32 (0xEDB88320) update over mBuf[offset..offset+length); no inversion, callers invert.
	public  int CalcCRC32(int crc32,byte[] mBuf,int offset,int length) {
		for (int i = offset; i < offset + length; i++) {
			crc32 ^= mBuf[i] & 0xff;
			for (int k = 0; k < 8; k++)
				crc32 = (crc32 >>> 1) ^ (0xEDB88320 & -(crc32 & 1));
		}
		return crc32;
	}
}
