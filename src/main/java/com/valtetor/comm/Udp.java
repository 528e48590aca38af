/*
 * Sends datagrams, with broadcast allowed, to the address given at construction and reads replies,
 * remembering the sender of the last accepted reply as an address string for getmIP. openUdp must
 * run first, since sendData, recvData and closeUdp all use the socket it creates on a free local
 * port. Errors are printed and reported as false or null.
 */
package com.valtetor.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Udp {

	//errno
	public static final int mErrorParam = 612;
	public static final int mErrorUdpOpen = 613;
	public static final int mErrorUdpSend = 614;
	public static final int mErrorUdpRecv = 615;
	
	private DatagramSocket mUdpSocket = null;
	private DatagramPacket mSPacket = null;
	private DatagramPacket mRPacket = null;
	private String mIP ;
	private boolean result;
	private String mAddress;

	public Udp(String address) {
		mAddress = address;
	}

	public boolean openUdp() {
		result = false;
		try {
			mUdpSocket = new DatagramSocket();
			mUdpSocket.setBroadcast(true);
			mUdpSocket.setSoTimeout(5000);
			if(mUdpSocket != null){
				result = true;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendData(byte[] sData) {
		result = false;
		
		try {
			// Every packet goes to the search address given by the caller on port 30000, whatever
			// the value of mIP.
			InetAddress address = InetAddress.getByName(mAddress);
			mSPacket = new DatagramPacket(sData, sData.length, address, CommDefine.remotePort);
			try {
				mUdpSocket.send(mSPacket);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Null until recvData accepts a reply; afterwards it holds the sender of the latest accepted
	 * one.
	 */
	public String getmIP(){
		return mIP;
	}

	public byte[] recvData(){
		int len;
		byte[] recvBuf = new byte[CommDefine.MAX_PACKET_LENGTH];
		
		mRPacket = new DatagramPacket(recvBuf, recvBuf.length);
		try {
			mUdpSocket.receive(mRPacket);
			len = mRPacket.getLength();
			if ((len < CommDefine.MIN_PACKET_LENGTH) || (len > CommDefine.MAX_PACKET_LENGTH)) {
                return null;
            }
			if(mRPacket.getAddress() != null){
			    // InetAddress.toString gives a host name, a slash and the literal address; with no
			    // host name known only the slash and the literal remain, and removing the slash
			    // leaves the bare literal.
			    mIP = mRPacket.getAddress().toString().replace("/","");
			}else{
			    return null;
			}
		   	
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Unlike Tcp.recvData, the whole MAX_PACKET_LENGTH buffer is returned untrimmed, so bytes
		// past the received length stay zero.
		return mRPacket.getData();
	}
	
	public void closeUdp(){
		// the broadcast socket is never connected, so only check that it exists
		if(mUdpSocket != null){
			mUdpSocket.close();
			mUdpSocket = null;
			if(mSPacket != null){
				mSPacket = null;
			}
			if(mRPacket != null){
				mRPacket = null;
			}
		}
	}
}
