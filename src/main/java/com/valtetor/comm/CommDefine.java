/*
 * Constants shared by the communication code: default device address, port and broadcast target,
 * plus frame and single-request file size limits.
 */
package com.valtetor.comm;

public class CommDefine
{
	public static final String remoteIP = "192.168.16.254";
	public static final int remotePort = 30000;
	public static final String bordercastAddr = "255.255.255.255";
	public static final int MIN_PACKET_LENGTH = 10;
	public static final int MAX_PACKET_LENGTH = 1410;
	public static final int MAX_SCREEN_CFG1_FILESIZE = 1392;
}
