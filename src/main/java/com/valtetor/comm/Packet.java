/*
 * Implements the request/reply exchange with a remote device. Each public comm method opens the
 * TCP link held in mTcp, frames one or more requests through sendAndRecv, and closes the link
 * before returning a CJhaResult. sendAndRecv builds the 10-byte header, takes each request's id
 * from the shared mPacketId counter, resends once after a 5 second wait, and turns error replies
 * into a numeric code. commSearch finds the device by UDP broadcast, points mTcp at the responding
 * address and saves that address under the "ip" preference, which the constructor reads. Payloads
 * too large for one frame go out as a start request, 1024-byte chunks and a CRC32 trailer.
 */
package com.valtetor.comm;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.valtetor.jni.JniNative;
import com.valtetor.tools.Convert;

public class Packet
{
	/**
	 * Link to the device; the comm methods open and close it around each operation, and commSearch
	 * replaces it with one aimed at the found address.
	 */
	private Tcp mTcp = null;
	/**
	 * Incremented before every frame, but only its low 16 bits reach header bytes 2 and 3, so ids
	 * 1 and 65537 look the same on the wire.
	 */
	private int mPacketId;
	/**
	 * Native helper for the chained CRC32 over transferred files.
	 */
	private JniNative mNative = null;
	/**
	 * Holds the saved device IP under "ip" and an optional broadcast target under "broadcast".
	 */
	private SharedPreferences mPreferences;

	
	/**
	 * Local result codes; an error reply from the device instead puts its own two-byte code into
	 * mRes, which can be any value from 0 to 65535.
	 */
	public final static int mErrorOk				= 0;
	public final static int mErrorParam				= 512;
	public final static int mErrorTcpOpen			= 513;
	public final static int mErrorTcpSend			= 514;
	public final static int mErrorTcpRecv			= 515;
	public final static int mErrorUdpOpen			= 516;
	public final static int mErrorUdpSend			= 517;
	public final static int mErrorUdpRecv			= 518;
	public final static int mErrorTimeout			= 519;
	public final static int mErrorRecvBuf			= 520;
	public final static int mErrorIllegal			= 521;
	public final static int mErrorFile				= 522;
	/**
	 * Device-side code, not a local one: commReadCfg1 treats this reply to a whole-file read as
	 * the cue to switch to fragmented reading.
	 */
	public final static int mErrorRmtFileFragment	= 10;
	
	/**
	 * Bits of header byte 8: the top bit marks a reply, and the next bit marks an error reply
	 * whose payload holds the code.
	 */
	private final static byte COMM_FLAG_REQREP_MASK		= (byte)0x80;
	private final static byte COMM_FLAG_REQREP_REQ		= (byte)0x00;
	private final static byte COMM_FLAG_REQREP_REP		= (byte)0x80;
	private final static byte COMM_FLAG_REPRES_MASK		= (byte)0x40;
	private final static byte COMM_FLAG_REPRES_NORMAL	= (byte)0x00;
	
	/**
	 * Function codes go in header byte 9; a reply must echo the same code to be accepted.
	 */
	private final static byte COMM_FUNCTION_SEARCH			= (byte)0x00;
	private final static byte COMM_FUNCTION_SYSINFO			= (byte)0x01;
	private final static byte COMM_FUNCTION_UPGRADE			= (byte)0x02;
	private final static byte COMM_FUNCTION_SCREEN_SETCFG1	= (byte)0x03;
	private final static byte COMM_FUNCTION_SCREEN_SETHCFG1	= (byte)0x04;
	private final static byte COMM_FUNCTION_POWER			= (byte)0x05;
	private final static byte COMM_FUNCTION_SCREEN_SETCFG2	= (byte)0x06;
	private final static byte COMM_FUNCTION_PROGRAM			= (byte)0x07;
	private final static byte COMM_FUNCTION_TIMING			= (byte)0x08;
	private final static byte COMM_FUNCTION_WIFI			= (byte)0x09;
	private final static byte COMM_FUNCTION_READCFG1		= (byte)0x0A;
	private final static byte COMM_FUNCTION_READHCFG1		= (byte)0x0B;
	private final static byte COMM_FUNCTION_TIMEPOWER_SET	= (byte)0x0C;
	private final static byte COMM_FUNCTION_RESET			= (byte)0x0D;
	private final static byte COMM_FUNCTION_TIMEPOWER_GET	= (byte)0x0E;
			
	/**
	 * Uses the default address until commSearch has stored a found device's IP; the link is only
	 * created here and is not opened.
	 */
	public Packet(SharedPreferences pref)
	{
		mPreferences = pref;
		String ip = mPreferences.getString("ip", CommDefine.remoteIP);
		mTcp = new Tcp(ip);
		mNative = new JniNative();
		mPacketId = 0;
	}
	
	/**
	 * Outcome of one operation: mRes is mErrorOk, a local error code or the device's error code,
	 * and mData holds the reply payload after the 10-byte header when there is one.
	 */
	public class CJhaResult
	{
		/**
		 * Stays -1 only when commSearch gets no matching reply to either broadcast; every other
		 * path sets it.
		 */
		public int mRes = -1;
		public byte[] mData = null;
	}
	
	/**
	 * Sends one request on the already opened mTcp and waits for its matching reply. Frame: lead
	 * byte 0x4a, zero, id big-endian, big-endian count of bytes after byte 5, two 0xff bytes,
	 * flags, function code, then txdata; a null txdata gives a bare 10-byte frame.
	 */
	private CJhaResult sendAndRecv(byte function, byte[] txdata)
	{
		CJhaResult res = new CJhaResult();
		
		int packtlen = CommDefine.MIN_PACKET_LENGTH;
		if(txdata != null)
			packtlen += txdata.length;
		byte[] txpack = new byte[packtlen];
		// Each frame gets a fresh id even if its send fails, so a late reply to the previous
		// request carries a different id and is skipped.
		mPacketId++;
		txpack[0] = (byte)0x4a;
		txpack[1] = (byte)0;
		txpack[2] = (byte)(mPacketId >> 8);
		txpack[3] = (byte)(mPacketId >> 0);
		// The length counts bytes after this field: a 16-byte payload makes a 26-byte frame with a
		// length of 20, and no payload gives 4.
		txpack[4] = (byte)((packtlen - 6) >> 8);
		txpack[5] =  (byte)((packtlen - 6) >> 0);
		txpack[6] = (byte)0xff;
		txpack[7] = (byte)0xff;
		txpack[8] = COMM_FLAG_REQREP_REQ;
		txpack[9] = function;
		if(txdata != null)
			System.arraycopy(txdata, 0, txpack, CommDefine.MIN_PACKET_LENGTH, packtlen - CommDefine.MIN_PACKET_LENGTH);
		
		// Allows two sends in total: the first timeout decrements to 1 and resends, the second
		// decrements to 0 and returns mErrorTimeout.
		int retries = 2;
		sendloop:
		while(true)
		{
			if(mTcp.sendData(txpack) == false)
			{
				res.mRes = mErrorTcpSend;// send error
				break;
			}
			else
			{				
				// The 5 second window restarts with each send.
				long time = SystemClock.elapsedRealtime();
				while(true)
				{
					byte[] rxpack = mTcp.recvData();
					// Null, short or non-matching packets (wrong lead byte, id, direction bit or
					// function code) are skipped, so replies to other requests are discarded while
					// the window lasts.
					if(rxpack == null || rxpack.length < CommDefine.MIN_PACKET_LENGTH || rxpack[0] != (byte)0x4a || rxpack[2] != txpack[2] || rxpack[3] != txpack[3] || (rxpack[8] & COMM_FLAG_REQREP_MASK) != COMM_FLAG_REQREP_REP || rxpack[9] != txpack[9])
					{
						if(SystemClock.elapsedRealtime() < time + 5000)
							continue;
						if(--retries > 0)
							continue sendloop; // resend
						else
						{
							res.mRes = mErrorTimeout;// timeout
							return res;
						}
					}
					
					// A normal reply returns its payload, possibly empty, so mData is non-null
					// whenever this method returns mErrorOk.
					if((rxpack[8] & COMM_FLAG_REPRES_MASK) == COMM_FLAG_REPRES_NORMAL)
					{
						res.mData = new byte[rxpack.length - CommDefine.MIN_PACKET_LENGTH];
						System.arraycopy(rxpack, CommDefine.MIN_PACKET_LENGTH, res.mData, 0, rxpack.length - CommDefine.MIN_PACKET_LENGTH);
						res.mRes = mErrorOk;// comm succeed
						break;
					}
					else
					{
						// An error reply carries the device's code little-endian in its first two
						// payload bytes, e.g. 0A 00 gives 10, mErrorRmtFileFragment; a shorter
						// error reply becomes mErrorIllegal.
						if(rxpack.length >= CommDefine.MIN_PACKET_LENGTH + 2)
							res.mRes = (rxpack[CommDefine.MIN_PACKET_LENGTH] & 0xff) + ((rxpack[CommDefine.MIN_PACKET_LENGTH + 1] & 0xff) << 8);
						else
							res.mRes = mErrorIllegal;// receive illegal
						break;
					}
				}
				
				// Reached after any accepted reply; only the timeout path loops back to resend.
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Broadcasts a search request over UDP and, on the first normal reply, points mTcp at the
	 * replying address, checks it by opening and closing a TCP link, and stores it under "ip".
	 * Needs no open link beforehand; the old mTcp is closed and dropped first.
	 */
	public CJhaResult commSearch()
	{
		CJhaResult res = new CJhaResult();
        
    	//send broadcast packet
        int packtlen = CommDefine.MIN_PACKET_LENGTH;
		byte[] txpack = new byte[packtlen];
		mPacketId++;
		txpack[0] = (byte)0x4a;
		txpack[1] = (byte)0;
		txpack[2] = (byte)(mPacketId >> 8);
		txpack[3] = (byte)(mPacketId >> 0);
		txpack[4] = (byte)((packtlen - 6) >> 8);
		txpack[5] =  (byte)((packtlen - 6) >> 0);
		txpack[6] = (byte)0xff;
		txpack[7] = (byte)0xff;
		txpack[8] = COMM_FLAG_REQREP_REQ;
		txpack[9] = COMM_FUNCTION_SEARCH;
    	
        // The broadcast target can be overridden by the "broadcast" preference.
        Udp udp = new Udp(mPreferences.getString("broadcast", CommDefine.bordercastAddr));
        if(udp.openUdp() == false)
        {
			res.mRes = mErrorUdpOpen;// udp open error
        	return res;
        }
        
		// Same two-send, 5-second scheme as sendAndRecv, but running out of time just ends the
		// search and leaves mRes at -1.
		int retries = 2;
		sendloop:
		while(true)
		{
			if(udp.sendData(txpack) == false)
			{
				res.mRes = mErrorUdpSend;// udp send error
				break;
			}
			else
			{				
				long time = SystemClock.elapsedRealtime();
				while(true)
				{
					byte[] rxpack = udp.recvData();
					// A search reply needs at least 8 payload bytes, so frames shorter than 18
					// bytes are ignored.
					if(rxpack == null || rxpack.length < CommDefine.MIN_PACKET_LENGTH + 8 || rxpack[0] != (byte)0x4a || rxpack[2] != txpack[2] || rxpack[3] != txpack[3] || (rxpack[8] & COMM_FLAG_REQREP_MASK) != COMM_FLAG_REQREP_REP || rxpack[9] != txpack[9])
					{
						if(SystemClock.elapsedRealtime() < time + 5000)
							continue;
						if(--retries > 0)
							continue sendloop; // resend
						else
						{
							break;// udp search end
						}
					}
					
					if((rxpack[8] & COMM_FLAG_REPRES_MASK) == COMM_FLAG_REPRES_NORMAL)
					{
						res.mData = new byte[rxpack.length - CommDefine.MIN_PACKET_LENGTH];
						System.arraycopy(rxpack, CommDefine.MIN_PACKET_LENGTH, res.mData, 0, rxpack.length - CommDefine.MIN_PACKET_LENGTH);

						// Address taken from the Udp object after the reply arrived; it becomes
						// the target of all later TCP operations.
						String ip = udp.getmIP();
						
						if(mTcp != null)
						{
							mTcp.closeTcp();
							mTcp = null;
						}
						mTcp = new Tcp(ip);
						// The IP is saved only if a TCP link to it opens, but mTcp targets the new
						// address either way.
						if(mTcp.openTcp() == false)
						{
							res.mRes = mErrorTcpOpen;// tcp open error
						}
						else
						{
							SharedPreferences.Editor editor = mPreferences.edit();
							editor.putString("ip", ip);
							editor.commit();
							// Closed again so each later comm method can open it itself.
							mTcp.closeTcp();
							
							res.mRes = mErrorOk;// comm succeed
						}

						break;
					}
					else
					{
						
						// A short error reply yields code 2 here rather than mErrorIllegal.
						if(rxpack.length >= CommDefine.MIN_PACKET_LENGTH + 2)
							res.mRes = (rxpack[CommDefine.MIN_PACKET_LENGTH] & 0xff) + ((rxpack[CommDefine.MIN_PACKET_LENGTH + 1] & 0xff) << 8);
						else
							res.mRes = 2;// search failed
						
						break;
					}
				}
				
				break;
			}
		}
		
		// Every path that got past openUdp reaches this close.
		udp.closeUdp();
		
		return res;
	}
	
	/**
	 * Fetches system information into res.mData; a reply with fewer than 12 payload bytes becomes
	 * mErrorIllegal.
	 */
	public CJhaResult commSysInfo(byte[] OUT)
	{
		CJhaResult res = null;
		if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			res = sendAndRecv(COMM_FUNCTION_SYSINFO, null);
			if(res.mRes == mErrorOk)
			{
				if(res.mData != null)
				{
					if(res.mData.length < 12)
						res.mRes = mErrorIllegal;// receive illegal
				}
				else
					res.mRes = mErrorRecvBuf;// receive buf not enough
			}
			
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Largest fragment commReadCfg1 asks for: 1392 data bytes plus the 8-byte offset/count prefix
	 * plus the 10-byte header make MAX_PACKET_LENGTH, 1410.
	 */
	private final static int MAX_FILE_LENGTH = 1392;
	/**
	 * Sends data as an upgrade in three steps under one function code: a 16-byte start request
	 * (four 0xff bytes, then length, hwid and swver, all little-endian), data chunks, then a
	 * length-and-CRC trailer. Any failure before the trailer is reported as mErrorIllegal,
	 * replacing the device's own code.
	 */
	public CJhaResult commUpgrade(byte[] data, int hwid, int swver)
	{
		CJhaResult res = null;
		if(data == null)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			int len = data.length;
			byte[] txbuf = new byte[16];
			txbuf[0] = (byte)0xff;
			txbuf[1] = (byte)0xff;
			txbuf[2] = (byte)0xff;
			txbuf[3] = (byte)0xff;
			txbuf[4] = (byte)(len >> 0);
			txbuf[5] = (byte)(len >> 8);
			txbuf[6] = (byte)(len >> 16);
			txbuf[7] = (byte)(len >> 24);
			txbuf[8] = (byte)(hwid >> 0);
			txbuf[9] = (byte)(hwid >> 8);
			txbuf[10] = (byte)(hwid >> 16);
			txbuf[11] = (byte)(hwid >> 24);
			txbuf[12] = (byte)(swver >> 0);
			txbuf[13] = (byte)(swver >> 8);
			txbuf[14] = (byte)(swver >> 16);
			txbuf[15] = (byte)(swver >> 24);
			res = sendAndRecv(COMM_FUNCTION_UPGRADE, txbuf);
			if(res.mRes == mErrorOk)
			{	
				// Each chunk carries offset and size little-endian before up to 1024 data bytes; a
				// 2500-byte input goes as 1024 at 0, 1024 at 1024 and 452 at 2048, and empty data
				// sends no chunks.
				for(int idx = 0; idx < len; )
				{
					int sublen = len - idx;
					if(sublen > 1024) sublen = 1024;
					txbuf = new byte[8 + sublen];
					txbuf[0] = (byte)(idx >> 0);
					txbuf[1] = (byte)(idx >> 8);
					txbuf[2] = (byte)(idx >> 16);
					txbuf[3] = (byte)(idx >> 24);
					txbuf[4] = (byte)(sublen >> 0);
					txbuf[5] = (byte)(sublen >> 8);
					txbuf[6] = (byte)(sublen >> 16);
					txbuf[7] = (byte)(sublen >> 24);
					System.arraycopy(data, idx, txbuf, 8, sublen);
					res = sendAndRecv(COMM_FUNCTION_UPGRADE, txbuf);
					if(res.mRes != mErrorOk)
					{
						res.mRes = mErrorIllegal;// receive illegal
						
						mTcp.closeTcp();
						return res;
					}
					// Advances by the size sent; the payload of a chunk reply is not read.
					idx += sublen;
				}
				
				txbuf = new byte[8];
				txbuf[0] = (byte)(len >> 0);
				txbuf[1] = (byte)(len >> 8);
				txbuf[2] = (byte)(len >> 16);
				txbuf[3] = (byte)(len >> 24);
				// The CRC is chained: seeded with CRC32_INIT over the four length bytes, continued
				// over the whole data, then bit-inverted; the reply to this trailer is the
				// method's result.
				int crc32 = mNative.CalcCRC32(JniNative.CRC32_INIT, txbuf, 0, 4);
				crc32 = mNative.CalcCRC32(crc32, data, 0, len);
				crc32 = ~crc32;
				txbuf[4] = (byte)(crc32 >> 0);
				txbuf[5] = (byte)(crc32 >> 8);
				txbuf[6] = (byte)(crc32 >> 16);
				txbuf[7] = (byte)(crc32 >> 24);
				res = sendAndRecv(COMM_FUNCTION_UPGRADE, txbuf);
			}
			else
			{
				res.mRes = mErrorIllegal;// receive illegal
			}
						
			mTcp.closeTcp();
		}
			
		return res;
	}

	/**
	 * Writes a configuration blob: up to 1392 bytes go in one SETCFG1 request with a 4-byte
	 * little-endian length prefix (1392+4+10 = 1406 bytes on the wire), while larger ones use the
	 * chunked SETHCFG1 exchange.
	 */
	public CJhaResult commScreenCfg1(byte[] data)
	{
		CJhaResult res = null;
		if(data == null)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			int len = data.length;
			if(len <= CommDefine.MAX_SCREEN_CFG1_FILESIZE)
			{
				byte[] txbuf = new byte[4 + len];
				txbuf[0] = (byte)(len >> 0);
				txbuf[1] = (byte)(len >> 8);
				txbuf[2] = (byte)(len >> 16);
				txbuf[3] = (byte)(len >> 24);
				System.arraycopy(data, 0, txbuf, 4, len);
				res = sendAndRecv(COMM_FUNCTION_SCREEN_SETCFG1, txbuf);
			}
			else
			{
				// Start request: four 0xff bytes then the total length, the same form commProg
				// uses.
				byte[] txbuf = new byte[8];
				txbuf[0] = (byte)0xff;
				txbuf[1] = (byte)0xff;
				txbuf[2] = (byte)0xff;
				txbuf[3] = (byte)0xff;
				txbuf[4] = (byte)(len >> 0);
				txbuf[5] = (byte)(len >> 8);
				txbuf[6] = (byte)(len >> 16);
				txbuf[7] = (byte)(len >> 24);
				res = sendAndRecv(COMM_FUNCTION_SCREEN_SETHCFG1, txbuf);
				if(res.mRes != mErrorOk)
				{
					res.mRes = mErrorIllegal;// receive illegal
					
					mTcp.closeTcp();
					return res;
				}
				
				// Same 1024-byte chunking as commUpgrade, stopping with mErrorIllegal on the first
				// failed chunk.
				for(int idx = 0; idx < len; )
				{
					int sublen = len - idx;
					if(sublen > 1024) sublen = 1024;
					txbuf = new byte[8 + sublen];
					txbuf[0] = (byte)(idx >> 0);
					txbuf[1] = (byte)(idx >> 8);
					txbuf[2] = (byte)(idx >> 16);
					txbuf[3] = (byte)(idx >> 24);
					txbuf[4] = (byte)(sublen >> 0);
					txbuf[5] = (byte)(sublen >> 8);
					txbuf[6] = (byte)(sublen >> 16);
					txbuf[7] = (byte)(sublen >> 24);
					System.arraycopy(data, idx, txbuf, 8, sublen);
					res = sendAndRecv(COMM_FUNCTION_SCREEN_SETHCFG1, txbuf);
					if(res.mRes != mErrorOk)
					{
						res.mRes = mErrorIllegal;// receive illegal
						
						mTcp.closeTcp();
						return res;
					}
					idx += sublen;
				}
				
				// Trailer of length and inverted chained CRC32, computed as in commUpgrade.
				txbuf = new byte[8];
				txbuf[0] = (byte)(len >> 0);
				txbuf[1] = (byte)(len >> 8);
				txbuf[2] = (byte)(len >> 16);
				txbuf[3] = (byte)(len >> 24);
				int crc32 = mNative.CalcCRC32(JniNative.CRC32_INIT, txbuf, 0, 4);
				crc32 = mNative.CalcCRC32(crc32, data, 0, len);
				crc32 = ~crc32;
				txbuf[4] = (byte)(crc32 >> 0);
				txbuf[5] = (byte)(crc32 >> 8);
				txbuf[6] = (byte)(crc32 >> 16);
				txbuf[7] = (byte)(crc32 >> 24);
				res = sendAndRecv(COMM_FUNCTION_SCREEN_SETHCFG1, txbuf);
			}
						
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Sends onoff as the single payload byte and returns the reply as is.
	 */
	public CJhaResult commPower(byte onoff)
	{
		CJhaResult res = null;
		if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			byte[] txbuf = new byte[1];
			txbuf[0] = onoff;
			res = sendAndRecv(COMM_FUNCTION_POWER, txbuf);
						
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Unlike commScreenCfg1 there is no chunked path: data over 1392 bytes is refused with
	 * mErrorParam, and empty data is sent as a bare zero length.
	 */
	public CJhaResult commScreenCfg2(byte[] data)
	{
		CJhaResult res = null;
		if(data == null || data.length > CommDefine.MAX_SCREEN_CFG1_FILESIZE)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			int len = data.length;
			byte[] txbuf = new byte[4 + len];
			txbuf[0] = (byte)(len >> 0);
			txbuf[1] = (byte)(len >> 8);
			txbuf[2] = (byte)(len >> 16);
			txbuf[3] = (byte)(len >> 24);
			System.arraycopy(data, 0, txbuf, 4, len);
			res = sendAndRecv(COMM_FUNCTION_SCREEN_SETCFG2, txbuf);
			
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Sends program data with the same start request, 1024-byte chunks and CRC32 trailer as the
	 * large commScreenCfg1 path, under the PROGRAM function code.
	 */
	public CJhaResult commProg(byte[] data)
	{
		CJhaResult res = null;
		if(data == null)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			int len = data.length;
			byte[] txbuf = new byte[8];
			txbuf[0] = (byte)0xff;
			txbuf[1] = (byte)0xff;
			txbuf[2] = (byte)0xff;
			txbuf[3] = (byte)0xff;
			txbuf[4] = (byte)(len >> 0);
			txbuf[5] = (byte)(len >> 8);
			txbuf[6] = (byte)(len >> 16);
			txbuf[7] = (byte)(len >> 24);
			res = sendAndRecv(COMM_FUNCTION_PROGRAM, txbuf);
			if(res.mRes != mErrorOk)
			{
				res.mRes = mErrorIllegal;// receive illegal
				
				mTcp.closeTcp();
				return res;
			}
			
			// A failed start or chunk ends the transfer at once with mErrorIllegal; only the
			// trailer's reply code passes through unchanged.
			for(int idx = 0; idx < len; )
			{
				int sublen = len - idx;
				if(sublen > 1024) sublen = 1024;
				txbuf = new byte[8 + sublen];
				txbuf[0] = (byte)(idx >> 0);
				txbuf[1] = (byte)(idx >> 8);
				txbuf[2] = (byte)(idx >> 16);
				txbuf[3] = (byte)(idx >> 24);
				txbuf[4] = (byte)(sublen >> 0);
				txbuf[5] = (byte)(sublen >> 8);
				txbuf[6] = (byte)(sublen >> 16);
				txbuf[7] = (byte)(sublen >> 24);
				System.arraycopy(data, idx, txbuf, 8, sublen);
				res = sendAndRecv(COMM_FUNCTION_PROGRAM, txbuf);
				if(res.mRes != mErrorOk)
				{
					res.mRes = mErrorIllegal;// receive illegal
					
					mTcp.closeTcp();
					return res;
				}
				idx += sublen;
			}
			
			txbuf = new byte[8];
			txbuf[0] = (byte)(len >> 0);
			txbuf[1] = (byte)(len >> 8);
			txbuf[2] = (byte)(len >> 16);
			txbuf[3] = (byte)(len >> 24);
			int crc32 = mNative.CalcCRC32(JniNative.CRC32_INIT, txbuf, 0, 4);
			crc32 = mNative.CalcCRC32(crc32, data, 0, len);
			crc32 = ~crc32;
			txbuf[4] = (byte)(crc32 >> 0);
			txbuf[5] = (byte)(crc32 >> 8);
			txbuf[6] = (byte)(crc32 >> 16);
			txbuf[7] = (byte)(crc32 >> 24);
			res = sendAndRecv(COMM_FUNCTION_PROGRAM, txbuf);
						
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Sends param as 4 little-endian bytes, so 300 goes out as 2C 01 00 00; zero or negative
	 * values are refused locally.
	 */
	public CJhaResult commTiming(int param)
	{
		CJhaResult res = null;
		if(param <= 0)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			byte[] txbuf = new byte[4];
			txbuf[0] = (byte)(param >> 0);
			txbuf[1] = (byte)(param >> 8);
			txbuf[2] = (byte)(param >> 16);
			txbuf[3] = (byte)(param >> 24);
			res = sendAndRecv(COMM_FUNCTION_TIMING, txbuf);
						
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Both upper limits count encoded bytes (32 and 64) but the minimum of 8 counts password
	 * characters; getBytes uses the platform default charset.
	 */
	public CJhaResult commWifi(String ssid, String password)
	{
		CJhaResult res = null;
		if(ssid.getBytes().length > 32 || password.getBytes().length > 64 || password.length() < 8)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			// Fixed 96-byte payload: SSID in bytes 0 to 31 and password in 32 to 95, both
			// zero-padded because the new array starts zeroed.
			byte[] txbuf = new byte[96];
			byte[] t1 = ssid.getBytes();
			byte[] t2 = password.getBytes();
			System.arraycopy(t1, 0, txbuf, 0, t1.length);
			System.arraycopy(t2, 0, txbuf, 32, t2.length);
			res = sendAndRecv(COMM_FUNCTION_WIFI, txbuf);
						
			mTcp.closeTcp();
		}
			
		return res;
	}

	/**
	 * Reads the configuration blob back. It first asks for the whole file; if the device answers
	 * with error code mErrorRmtFileFragment, it switches to a fragmented read and then confirms
	 * the assembled data with a length-and-CRC trailer.
	 */
	public CJhaResult commReadCfg1()
	{
		CJhaResult res = new CJhaResult();
		if(mTcp.openTcp() == false)
		{
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			int len;
			
			CJhaResult tres = sendAndRecv(COMM_FUNCTION_READCFG1, null);
			if(tres.mRes == mErrorOk)
			{
				// full file get
				if(tres.mData != null && tres.mData.length >= 4)
				{
					// Reply layout: a 4-byte length read with Convert.bytesToInt, then the data; a
					// length beyond the received payload is rejected.
					len = Convert.bytesToInt(tres.mData, 0);
					if(len >= 0 && len <= tres.mData.length - 4)
					{
						res.mData = new byte[len];
						System.arraycopy(tres.mData, 4, res.mData, 0, len);
						res.mRes = mErrorOk;
					}
					else
						res.mRes = mErrorIllegal;// receive illegal
				}
				else
					res.mRes = mErrorIllegal;// receive illegal
			}
			else if(tres.mRes == mErrorRmtFileFragment)
			{
				byte[] txbuf = new byte[4];
				txbuf[0] = (byte)0xff;
				txbuf[1] = (byte)0xff;
				txbuf[2] = (byte)0xff;
				txbuf[3] = (byte)0xff;
				// Asks for the total size with a 0xffffffff offset; this reply's mRes is not
				// checked, but failed replies have null mData and so end as mErrorIllegal.
				tres = sendAndRecv(COMM_FUNCTION_READHCFG1, txbuf);
				if(tres.mData != null && tres.mData.length >= 4)
				{
					len = Convert.bytesToInt(tres.mData, 0);
					if(len < 0)
					{
						res.mRes = mErrorIllegal;// receive illegal
						
						mTcp.closeTcp();
						return res;
					}
					// The CRC is seeded over the four size bytes exactly as received, then
					// continued over the data once all of it has arrived.
					int crc32 = mNative.CalcCRC32(JniNative.CRC32_INIT, tres.mData, 0, 4);
					// Allocated before the loop, so a failure part way through returns a partly
					// filled mData.
					res.mData = new byte[len];
					// One 8-byte request buffer is reused; sendAndRecv copies it into a new frame,
					// so it still holds this request's offset when the reply is compared.
					txbuf = new byte[8];
					for(int idx = 0; idx < len; )
					{
						int sublen = len - idx;
						if(sublen > MAX_FILE_LENGTH) sublen = MAX_FILE_LENGTH;
						txbuf[0] = (byte)(idx >> 0);
						txbuf[1] = (byte)(idx >> 8);
						txbuf[2] = (byte)(idx >> 16);
						txbuf[3] = (byte)(idx >> 24);
						txbuf[4] = (byte)(sublen >> 0);
						txbuf[5] = (byte)(sublen >> 8);
						txbuf[6] = (byte)(sublen >> 16);
						txbuf[7] = (byte)(sublen >> 24);
						// A failed fragment request passes the device's or the local code through
						// unchanged.
						tres = sendAndRecv(COMM_FUNCTION_READHCFG1, txbuf);
						if(tres.mRes != mErrorOk)
						{
							res.mRes = tres.mRes;
							
							mTcp.closeTcp();
							return res;
						}
						
						if(tres.mData.length < 9)
						{
							res.mRes = mErrorIllegal;// receive illegal
							
							mTcp.closeTcp();
							return res;
						}
						
						// Reply fragment: echoed offset in bytes 0 to 3, actual count in bytes 4
						// to 7, data from byte 8; the count must be 1 to sublen and must fit in
						// the payload.
						int idx2 = Convert.bytesToInt(tres.mData, 4);
						if(tres.mData[0] != txbuf[0] || tres.mData[1] != txbuf[1] || tres.mData[2] != txbuf[2] || tres.mData[3] != txbuf[3] ||
							tres.mData.length < (8 + idx2) || idx2 == 0 || idx2 > sublen)
						{
							res.mRes = mErrorFile;// file error
							
							mTcp.closeTcp();
							return res;
						}
						
						// Advances by the count the device returned, so a short fragment is
						// followed by a request for the rest: 1000 bytes returned out of 1392
						// asked at offset 0 means the next request starts at 1000.
						sublen = idx2;
						System.arraycopy(tres.mData, 8, res.mData, idx, sublen);
						idx += sublen;
					}

					// This trailer follows the upload ones, with little-endian length and inverted
					// chained CRC; any failure reply to it becomes mErrorFile.
					crc32 = mNative.CalcCRC32(crc32, res.mData, 0, len);
					crc32 = ~crc32;
					txbuf[0] = (byte)(len >> 0);
					txbuf[1] = (byte)(len >> 8);
					txbuf[2] = (byte)(len >> 16);
					txbuf[3] = (byte)(len >> 24);
					txbuf[4] = (byte)(crc32 >> 0);
					txbuf[5] = (byte)(crc32 >> 8);
					txbuf[6] = (byte)(crc32 >> 16);
					txbuf[7] = (byte)(crc32 >> 24);
					tres = sendAndRecv(COMM_FUNCTION_READHCFG1, txbuf);
					if(tres.mRes != mErrorOk)
						res.mRes = mErrorFile;// file error
					else
						res.mRes = mErrorOk;
				}
				else
					res.mRes = mErrorIllegal;// receive illegal
			}
			else
				res.mRes = tres.mRes;
			
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Passes data through as the payload unchanged, with no size check, and returns the reply as
	 * is.
	 */
	public CJhaResult commPowerSet(byte[] data)
	{
		CJhaResult res = null;
		if(data == null)
		{
			res = new CJhaResult();
			res.mRes = mErrorParam;// param error
		}
		else if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{	
			res = sendAndRecv(COMM_FUNCTION_TIMEPOWER_SET, data);
						
			mTcp.closeTcp();
		}
			
		return res;
	}

	public CJhaResult commReset()
	{
		CJhaResult res = null;
		if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			// Empty-payload request; the result is exactly what sendAndRecv returns.
			res = sendAndRecv(COMM_FUNCTION_RESET, null);
						
			mTcp.closeTcp();
		}
			
		return res;
	}
	
	/**
	 * Reads back the TIMEPOWER_GET payload into res.mData; fewer than 8 payload bytes give
	 * mErrorIllegal.
	 */
	public CJhaResult commPowerGet()
	{
		CJhaResult res = null;
		if(mTcp.openTcp() == false)
		{
			res = new CJhaResult();
			res.mRes = mErrorTcpOpen;// tcp open error
		}
		else
		{
			res = sendAndRecv(COMM_FUNCTION_TIMEPOWER_GET, null);
			if(res.mRes == mErrorOk)
			{
				if(res.mData != null)
				{
					if(res.mData.length < 8)
						res.mRes = mErrorIllegal;// receive illegal
				}
				else
					res.mRes = mErrorRecvBuf;// receive buf not enough
			}
			
			mTcp.closeTcp();
		}
			
		return res;
	}
}
