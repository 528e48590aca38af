/*
 * Base for placed elements: holds an id, a type and a rectangle, and wraps a subclass's actor
 * bytes in a clip record. Subclass constructors set mId and mType, and callers set the rectangle
 * with setRect. A subclass's getData builds its actor record and passes it to getData(byte[]),
 * which adds a Suid header of the clip kind and a 28-byte info block before the actor.
 */
package com.valtetor.prog;

public class ProgClip
{
	final private static short jhsuid_ver_clip = 0;
	final private static short jhsuid_suid_clip = 3;
	
	/**
	 * 2 id, 2 type, four 2-byte rectangle fields, 8 reserved, a 4-byte constant 1 and a 4-byte
	 * size make 28.
	 */
	final private static short size_clip_info = 28;

	protected short mId;
	protected short mType;
	
	protected short mX;
	protected short mY;
	protected short mWidth;
	protected short mHeight;

	/**
	 * Values are cut to 16 bits: 70000 is stored as 4464.
	 */
	public void setRect(int mX, int mY, int mWidth, int mHeight)
	{
		this.mX = (short) mX;
		this.mY = (short) mY;
		this.mWidth = (short) mWidth;
		this.mHeight = (short) mHeight;
	}
	
	/**
	 * Output is the Suid header, then 28 info bytes, then the actor bytes unchanged. A null actor
	 * or a null header gives null.
	 */
	public byte[] getData(byte[] data_actor)
	{
		byte[] data_clip;
		
		if(data_actor == null) return null;
		Suid suid_clip = new Suid(jhsuid_suid_clip, jhsuid_ver_clip, size_clip_info + data_actor.length);
		byte[] data_suidClip = suid_clip.getData();
		if(data_suidClip == null) return null;

		data_clip = new byte[size_clip_info + data_suidClip.length + data_actor.length];

		int index = 0;
		System.arraycopy(data_suidClip, 0, data_clip, index, data_suidClip.length);
		index += data_suidClip.length;
		
		// All fields are little-endian, low byte first.
		data_clip[index++] = (byte)(mId >> 0);
		data_clip[index++] = (byte)(mId >> 8);
		data_clip[index++] = (byte)(mType >> 0);
		data_clip[index++] = (byte)(mType >> 8);
		
		data_clip[index++] = (byte)(mX >> 0);
		data_clip[index++] = (byte)(mX >> 8);
		data_clip[index++] = (byte)(mY >> 0);
		data_clip[index++] = (byte)(mY >> 8);
		data_clip[index++] = (byte)(mWidth >> 0);
		data_clip[index++] = (byte)(mWidth >> 8);
		data_clip[index++] = (byte)(mHeight >> 0);
		data_clip[index++] = (byte)(mHeight >> 8);
		
		// The 8 reserved bytes stay zero in the fresh array.
		index += 8;
		data_clip[index++] = (byte)(1 >> 0);
		data_clip[index++] = (byte)(1 >> 8);
		data_clip[index++] = (byte)(1 >> 16);
		data_clip[index++] = (byte)(1 >> 24);
		
		// The info size is written so a reader can find where the actor bytes begin.
		data_clip[index++] = (byte)(size_clip_info >> 0);
		data_clip[index++] = (byte)(size_clip_info >> 8);
		data_clip[index++] = (byte)(size_clip_info >> 16);
		data_clip[index++] = (byte)(size_clip_info >> 24);
		
		System.arraycopy(data_actor, 0, data_clip, index, data_actor.length);
		
		return data_clip;
	}
}
