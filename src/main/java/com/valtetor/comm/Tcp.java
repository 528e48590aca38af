/*
 * Opens a TCP connection to the host given at construction on CommDefine.remotePort, then sends
 * and receives single packets whose lengths must fall within CommDefine's minimum and maximum
 * packet lengths. openTcp must succeed before sendData, recvData or closeTcp, since all of them
 * use the socket it creates. Failures are printed and reported as false or null instead of being
 * thrown.
 */
package com.valtetor.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Tcp {
	private Socket mSocket = null;
	private DataOutputStream mOut = null;
	private DataInputStream mIn = null;
	private boolean result;
	private String mIP;

	public Tcp(String ip) {
		this.mIP = ip;
	}

	public boolean openTcp() {
		result = false;
		try {
			mSocket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(mIP, CommDefine.remotePort);
			// Connecting waits at most 5000 ms, and the read timeout set next makes recvData give
			// up and return null after 5000 ms with no data.
			mSocket.connect(socAddress, 5000);
			mSocket.setSoTimeout(5000);
			if (mSocket.isConnected()) {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendData(byte[] sData) {
		int len;
		result = false;

		len = sData.length;
		if ((len < CommDefine.MIN_PACKET_LENGTH) || (len > CommDefine.MAX_PACKET_LENGTH)) {
			return result;
		}
		try {
			mOut = new DataOutputStream(mSocket.getOutputStream());
			mOut.write(sData);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public byte[] recvData() {
		byte[] rbuf = new byte[CommDefine.MAX_PACKET_LENGTH];
		int len;
		byte[] bs;

		try {
			mIn = new DataInputStream(mSocket.getInputStream());
			// One read returns whatever has arrived so far, up to MAX_PACKET_LENGTH bytes; end of
			// stream gives -1, which fails the length check and yields null.
			len = mIn.read(rbuf);
			if ((len < CommDefine.MIN_PACKET_LENGTH) || (len > CommDefine.MAX_PACKET_LENGTH)) {
				return null;
			}
			bs = new byte[len];
			System.arraycopy(rbuf, 0, bs, 0, len);
		} catch (IOException e) {
			bs = null;
			e.printStackTrace();
		}

		return bs;
	}

	public void closeTcp() {
		if (mSocket.isConnected()) {
			try {
				mSocket.close();
				mSocket = null;
				if (mOut != null) {
					mOut = null;
				}
				if (mIn != null) {
					mIn = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
