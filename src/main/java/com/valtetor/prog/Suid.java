/*
 * Encodes an 8-byte block tag: a 16-bit id, a 16-bit version and a 32-bit size, each
 * little-endian.
 */
package com.valtetor.prog;

public class Suid {
	private static final short size_suid = 8;
	private short mSuid;
	private short mVer;
	private int mSize;
	public Suid(short suid, short ver, int size) {
		mSuid = suid;
		mVer = ver;
		mSize = size;
	}
	/**
	 * The size is stored as given; callers pass the byte count that follows the tag.
	 */
	public byte[] getData() {
		byte[] data = new byte[size_suid];
		int index = 0;
		data[index++] = (byte)(mSuid>>0); 
		data[index++] = (byte)(mSuid>>8);
		data[index++] = (byte)(mVer>>0);
		data[index++] = (byte)(mVer>>8);
		data[index++] = (byte)(mSize>>0);
		data[index++] = (byte)(mSize>>8);
		data[index++] = (byte)(mSize>>16);
		data[index++] = (byte)(mSize>>24);
		return data;
	}
}
