/*
 * Static helpers that write an int as four little-endian bytes, read little-endian ints and shorts
 * back from a byte array, and turn pairs of ASCII hex digits into bytes. convertStringToByte
 * passes a string's bytes to convertAscToHex.
 */
package com.valtetor.tools;

public class Convert {
	
	// int按小端格式转换为byte数组，低位在前
	public static byte[] intToBytes(int value) {
		byte[] byte_src = new byte[4];
		// The lowest byte goes to index 0, so 0x12345678 gives {0x78,0x56,0x34,0x12}.
		byte_src[3] = (byte) ((0xFF000000 & value) >> 24);
		byte_src[2] = (byte) ((0x00FF0000 & value) >> 16);
		byte_src[1] = (byte) ((0x0000FF00 & value) >> 8);
		byte_src[0] = (byte) ((0x000000FF & value));
		return byte_src;
	}

	// 把byte按照小端的格式来读取int
	public static int bytesToInt(byte[] ary, int offset) {
		int value;
		// Each byte is sign-extended when shifted, so the masks keep only its own 8 bits; offset
		// through offset+3 must lie inside ary.
		value = (ary[offset] & 0xFF) | ((ary[offset + 1] << 8) & 0xFF00)
				| ((ary[offset + 2] << 16) & 0xFF0000)
				| ((ary[offset + 3] << 24) & 0xFF000000);
		return value;
	}

	// 把两个byte按小端格式读取短整型
	public static short bytesToShort(byte[] ary, int offset) {
		short value = (short) ((ary[offset] & 0xFF) | ((ary[offset + 1] << 8) & 0xFF00));
		return value;
	}

	// 十六进制数据转换为数字，输入的数据必须是有效的ASC字符('0'-'9','A'-'F',或'a'-'f')
	// 输入两个数值将会转换到一个数值。
	public static byte[] convertAscToHex(byte[] bs){
		if(bs == null)
			return null;
		
		byte[] buf = new byte[bs.length/2];
		// With an odd length the last character is never read or checked.
		int cnt = bs.length / 2;
		for(int i = 0; i < cnt; i++){ // 校验数据
			byte h = bs[i*2];
			if((h<'0'||h>'9')&&(h<'A'||h>'F')&&(h<'a'||h>'f'))
				return null;
			byte l = bs[i*2+1];
			if((l<'0'||l>'9')&&(l<'A'||l>'F')&&(l<'a'||l>'f'))
				return null;
			// 转换成数值
			if (h<='9')
				h = (byte) (h - '0');
			else if (h<='F')
				h = (byte) (h - 'A' + 10);
			else
				h = (byte) (h - 'a' + 10);
			if (l<='9')
				l = (byte) (l - '0');
			else if (l<='F')
				l = (byte) (l - 'A' + 10);
			else
				l = (byte) (l - 'a' + 10);
			// For "3A" this is 3*16+10 = 58; results above 127 wrap, so "FF" becomes -1.
			buf[i] = (byte) (h * 16 + l);
		}
		
		return buf;		
	}
	
	// 十六进制字符串转换为字节数组，如"3132"转成{0x31,0x32}
	public static byte[] convertStringToByte(String str){
		return str==null?null:convertAscToHex(str.getBytes());
	}
}
