package com.valtetor.jni;

public class JniNative {
	/**
	 * Seed value to pass as the starting crc32 argument.
	 */
	public static final int CRC32_INIT = 0xffffffff;
		
	//調用jni函數, 計算CRC32
	public  native int CalcCRC32(int crc32,byte[] mBuf,int len,int flag);
}
