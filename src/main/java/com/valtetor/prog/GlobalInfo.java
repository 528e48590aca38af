/*
 * Builds a palette of masked colours, each reduced to one of eight by keeping only the top bit of
 * every channel, and serialises it as a bitmap-info block after the bytes of a Suid built with the
 * block's length. Callers push every pixel colour through pushColor, then map pixels to palette
 * indices with getIndex and read getBitcount and getData. initColor starts a palette holding only
 * colour 0 at index 0.
 */
package com.valtetor.prog;

public class GlobalInfo {
	private int mColorMask;
	private short bitcount;
	private int   colorused;
	private int   colortable[] = new int[16];
	private static final short jhsuid_suid_bmpinfo = 0;
	private static final short jhsuid_ver_bmpinfo  = 0;

	public GlobalInfo(int mask){
		mColorMask = mask;
		initColor();
	}
	
	public void initColor(){
		bitcount  = 1;
		colorused = 1;
		colortable[0] = 0;
	}
	
	protected int getColor(int color){
		int data;
		
		data = color & mColorMask;	//apply color mask
		
		// Each channel becomes 0xFF when its top bit is set, otherwise 0; with a mask of
		// 0x00FFFFFF, 0x00C08040 gives 0x00FFFF00.
		data = ((data&0x00800000)==0x00800000?0x00FF0000:0x00000000) | 
			   ((data&0x00008000)==0x00008000?0x0000FF00:0x00000000) |
			   ((data&0x00000080)==0x00000080?0x000000FF:0x00000000);
		
		return data;
	}

	// 建立調色板, return number of used colors
	public int pushColor(int color){
		int i ;
		int data;
		
		data = getColor(color);
		
		for(i = 0; i < colorused; i++){
			if(colortable[i] == data ){
				return colorused;	//exist
			}
		}
		//add the color to table
		if(colorused < 16){
			colortable[colorused] = data;
			colorused++;
		}
		// Bits per pixel follow the count: 2 colours need 1 bit, 3 or 4 need 2, and 5 to 8 need 4.
		if(colorused <= 2){
			bitcount = 1;
		}else if(colorused <= 4){
			bitcount = 2;
		}else{
			bitcount = 4;
		}
		
		return colorused;
	}
	
	// return the colortable index of color, 0 if not found
	public int getIndex(int color){
		int index;
		int data;
		
		data = getColor(color);
		
		for(index = 0; index < colorused; index++){
			if(colortable[index] == data){
				return index;
			}
		}
		// A colour not in the table also maps to 0, the index of colour 0.
		return 0;
	}
	
	public short getBitcount(){
		return bitcount;
	}

	//return bitmapinfo with notype, nosize
	public byte[] getData(){
		byte[] data;
		byte[] data_suidInfo;
		Suid suid_info;
		int index,len;
		int i;
		
		//bitmap info size
		len = 16 + 4*colorused;
		
		//create info section
		suid_info = new Suid(jhsuid_suid_bmpinfo, jhsuid_ver_bmpinfo, len);
		data_suidInfo = suid_info.getData();	
		
		if(data_suidInfo == null){
			return null;
		}
		
		//prepare data
		len += data_suidInfo.length;		
		// len is 16 bytes of fields plus 4 per colour, then the Suid bytes; three colours give a
		// 28-byte block after them.
		data = new byte[len];
		index = 0;
		
		//add suid info
		System.arraycopy(data_suidInfo, 0, data, index, data_suidInfo.length);
		index += data_suidInfo.length;
		
		//add bitmapinfo
		data[index] = (byte)(bitcount >> 0);
		data[index+1] = (byte)(bitcount >> 8);
		index += 2;
		index += 2; //	reserved0
		data[index] = (byte)(colorused >> 0);
		data[index+1] = (byte)(colorused >> 8);	
		data[index+2] = (byte)(colorused >> 16);
		data[index+3] = (byte)(colorused >> 24);
		index += 4;
		index += 8; //	reserved1 2
		
		//add colortable
		for(i = 0; i < colorused; i++){
			// Each entry is written blue, green, red, then a zero byte, so 0x00FF0000 becomes 00
			// 00 FF 00.
			data[index]  = (byte)(colortable[i] >> 0);
			data[index+1]  = (byte)(colortable[i] >> 8);
			data[index+2]  = (byte)(colortable[i] >> 16);
			data[index+3]  = 0;
			index += 4;
		}
		
		return data;
	}
}
