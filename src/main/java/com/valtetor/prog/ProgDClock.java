/*
 * Renders a digital clock from a vector of glyph bitmaps and serializes the same layout into a
 * byte block. setDclk must supply the glyphs, layout and format before getBitmap, initGlobal or
 * getData run, because all three index mBitmaps directly. getStytle chooses between a three-row
 * date, weekday and time layout and a single time row. getBitmap draws the current Calendar time
 * in that layout. getData computes the same vertical offsets, writes them into a format string,
 * and appends a descriptor table plus every glyph encoded through Pixel. initGlobal and getData
 * both feed the shared GlobalInfo, which getData also passes to Pixel.getData.
 */
package com.valtetor.prog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Calendar;
import java.util.Vector;

public class ProgDClock extends ProgClip {

	private int mLayout;	
	private String mFormat;
	
	/**
	 * Glyph table read by fixed index: 0-9 are drawn as digits, 10 goes between date fields, 11-17
	 * are the weekdays (Calendar.DAY_OF_WEEK 1-7 plus 10), and 18 goes between time fields. A
	 * vector shorter than that makes Vector.get throw.
	 */
	private Vector<Bitmap> mBitmaps;
	
	private final static short jhsuid_suid_dclk = 0x07;
	private final static short jhsuid_ver_dclk = 0;
	
	public ProgDClock()
	{
		super();
		mId = 2;
		mType = 1;
	}
	
	// Styles 0-2 draw date, weekday and time; higher styles draw the time only
	private int getStytle()
	{
		// Any layout other than 1 or 2, and any format that matches neither string, stays at style
		// 0. For example, layout 2 with "HH-mm-ss" yields 4, the time-only path.
		int style = 0;
		switch(mLayout)
		{
		case 0:
			style = 0;
			break;
		case 1:
			if(mFormat.equals("yyyy-MM-dd\ndddd\nHH-mm-ss"))
			{
				style = 1;
			}
			else if(mFormat.equals("HH-mm-ss"))
			{
				style = 3;
			}
			break;
		case 2:
			if(mFormat.equals("yyyy-MM-dd\ndddd\nHH-mm-ss"))
			{
				style = 2;
			}
			else if(mFormat.equals("HH-mm-ss"))
			{
				style = 4;
			}
			break;
		}
		
		return style;
	}
	
	public Bitmap getBitmap()
	{	
		Bitmap bmp = null;
		
		if(mWidth > 0 && mHeight > 0)
		{
			Calendar ca = Calendar.getInstance();	
			bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint pt = new Paint();
			
			canvas.drawColor(Color.BLACK);		
			
			if(getStytle() <= 2)
			{
				int h_num = mBitmaps.get(0).getHeight();
				int w_num = mBitmaps.get(0).getWidth();
				int w_sep = mBitmaps.get(10).getWidth();
				int h_week = mBitmaps.get(11).getHeight();
				int w_week = mBitmaps.get(11).getWidth();
				int w_timesep = mBitmaps.get(18).getWidth();
				
				// h_ttl is the height of the date row, weekday row and time row stacked with no
				// gaps.
				int h_ttl = h_num + h_week + h_num;
				int hinc_0 = 0;
				int hinc_1 = 0;
				int hinc_2 = 0;
				// On a taller canvas, t is the top of the centred weekday row and hinc_0 centres
				// the date row above it. hinc_1 and hinc_2 are steps from one row top to the next.
				// With mHeight 64 and 16-pixel digits and weekday, t is 24 and hinc_0 is 4, so the
				// rows sit at y 4, 24 and 44.
				if(mHeight > h_ttl)
				{
					int t = (mHeight - h_week) / 2;
					hinc_0 = (t - h_num) / 2;
					hinc_1 = t - hinc_0;
					hinc_2 = (mHeight - t - h_week - h_num) / 2 + h_week;
				}
				else if(mHeight == h_ttl)
				{
					hinc_1 = h_num;
					hinc_2 = h_week;
				}
				else
				{
					hinc_1 = mHeight * h_num / h_ttl;
					hinc_2 = mHeight * h_week / h_ttl;
				}			
				
				// Centres eight digits and two separators. A canvas narrower than that gives a
				// negative x, and the canvas clips the left edge.
				int x = (mWidth - w_num * 8 - w_sep * 2) / 2;
				int y = hinc_0;
				
				// Year digits are picked by division and modulo, so 2024 gives glyphs 2, 0, 2 and
				// 4.
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.YEAR) / 1000) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.YEAR) % 1000 / 100) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.YEAR) % 100 / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.YEAR) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(10) , x, y, pt);
				x += w_sep;
				// Calendar.MONTH is zero-based, so one is added before splitting it into two
				// digits.
				canvas.drawBitmap(mBitmaps.get((ca.get(Calendar.MONTH) + 1) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get((ca.get(Calendar.MONTH) + 1) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(10) , x, y, pt);
				x += w_sep;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.DAY_OF_MONTH) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.DAY_OF_MONTH) % 10) , x, y, pt);
				x += w_num;
				
				x = (mWidth - w_week ) / 2;
				y += hinc_1;
				
				// DAY_OF_WEEK runs 1-7, which maps to glyphs 11-17.
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.DAY_OF_WEEK) + 10) , x, y, pt);
				
				// The time row has six digits and two time separators and is centred the same way.
				// HOUR_OF_DAY gives 24-hour digits.
				x = (mWidth - w_num * 6 - w_timesep * 2) / 2;
				y += hinc_2;
				
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.HOUR_OF_DAY) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.HOUR_OF_DAY) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(18) , x, y, pt);
				x += w_timesep;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.MINUTE) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.MINUTE) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(18) , x, y, pt);
				x += w_timesep;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.SECOND) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.SECOND) % 10) , x, y, pt);
			}
			else
			{
				int h_num = mBitmaps.get(0).getHeight();
				int w_num = mBitmaps.get(0).getWidth();
				int w_timesep = mBitmaps.get(18).getWidth();
				
				int hinc = 0;
				// Centres the single row. If mHeight is below the digit height, the row stays at y
				// 0 and its lower part is clipped.
				if(mHeight >= h_num)
				{
					hinc = (mHeight - h_num) / 2;
				}
								
				int x = (mWidth - w_num * 6 - w_timesep * 2) / 2;
				int y = hinc;
				
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.HOUR_OF_DAY) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.HOUR_OF_DAY) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(18) , x, y, pt);
				x += w_timesep;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.MINUTE) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.MINUTE) % 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(18) , x, y, pt);
				x += w_timesep;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.SECOND) / 10) , x, y, pt);
				x += w_num;
				canvas.drawBitmap(mBitmaps.get(ca.get(Calendar.SECOND) % 10) , x, y, pt);
			}
		}
		
		return bmp;
	}
	
	/**
	 * Reads every pixel of every glyph row by row, advancing index by one stride per row, and
	 * pushes each colour into GlobalInfo in that order.
	 */
	public void initGlobal(GlobalInfo tGlobalInfo)
	{		
		for(int k = 0; k < mBitmaps.size(); k++)
		{
			Bitmap bmp = mBitmaps.get(k);
			int bmp_width = bmp.getWidth();
			int bmp_height = bmp.getHeight();
			int pix[] = new int[bmp_width * bmp_height];
	        bmp.getPixels(pix, 0, bmp_width, 0, 0, bmp_width, bmp_height);
	        
	        int index = 0;
	        int color;
	        
			for (int i = 0; i < bmp_height; i++)
			{
				for (int j = 0; j < bmp_width; j++)
				{
					color = pix[index + j];
					tGlobalInfo.pushColor(color);
				}
				index += bmp_width;
			}
		}
	}
	
	public void setDclk(Vector<Bitmap> bitmaps, int layout, String format)
	{
		mLayout = layout;
		mFormat = format;
		mBitmaps = bitmaps;
	}
	
	/**
	 * Changes only the layout and format, keeping the glyph vector set earlier.
	 */
	public void setDclk(int layout, String format)
	{
		mLayout = layout;
		mFormat = format;
	}
	
	/**
	 * For glyph i, stores its Pixel encoding at position i of mVector and writes an 8-byte
	 * little-endian descriptor at data_block[i*8]: 16-bit width, 16-bit height and 32-bit offset.
	 * offset starts at the caller's value and grows by each encoding's length, so each descriptor
	 * points at its own bytes. Returns the total encoded length. data_block must hold
	 * mBitmaps.size()*8 bytes.
	 */
	private int getBmpData(GlobalInfo tGlobalInfo, Vector<byte[]> mVector, byte[] data_block, int offset)
	{
		int len_bmp = 0;
		Pixel pixel = new Pixel();	
				
		for(int i = 0; i < mBitmaps.size(); i++)
		{
			Bitmap bmp = mBitmaps.get(i);
			byte[] data_bmp = pixel.getData(tGlobalInfo, bmp);
			
			len_bmp += data_bmp.length;					
			mVector.add(i, data_bmp);
			
			short bmp_width = (short)bmp.getWidth();
			short bmp_heigh = (short)bmp.getHeight();
			data_block[i*8] = (byte)(bmp_width >> 0);
			data_block[i*8+1] = (byte)(bmp_width >> 8);
			data_block[i*8+2] = (byte)(bmp_heigh >> 0);
			data_block[i*8+3] = (byte)(bmp_heigh >> 8);
			data_block[i*8+4] = (byte)(offset >> 0);
			data_block[i*8+5] = (byte)(offset >> 8);
			data_block[i*8+6] = (byte)(offset >> 16);
			data_block[i*8+7] = (byte)(offset >> 24);
			offset += data_bmp.length;
		}
		
		return len_bmp;
	}
	
	/**
	 * Left-pads a hex string to four digits, so 16 becomes "10" and then "0010". Longer strings
	 * (values above 0xFFFF, or any negative int, whose hex form has eight digits) and the empty
	 * string become "0000".
	 */
	private String getString(String str)
	{
		int len = str.length();
		String hex_str = null;
		switch(len)
		{
		case 1: 
			hex_str  = "000" + str;
			break;
		case 2:
			hex_str  = "00" + str;
			break;
		case 3:
			hex_str  = "0" + str;
			break;
		case 4:
			hex_str  = str;
			break;
		default:
			hex_str  = "0000";
			break;
		}		
		
		return hex_str;
	}

	public byte[] getData(GlobalInfo tGlobalInfo)
	{
		byte[] data_actor = null;
		
		if(mWidth > 0 && mHeight > 0)
		{
			int h_num = mBitmaps.get(0).getHeight();
			int h_week = mBitmaps.get(11).getHeight();
			
			String l_num = getString(Integer.toHexString(h_num));
					
			String formatstr;
			String t;
			
			// Uses the same offset math as getBitmap, so the serialized layout matches the drawn
			// one.
			if(getStytle() <= 2)
			{	
				int h_ttl = h_num + h_week + h_num;
				int hinc_0 = 0;
				int hinc_1 = 0;
				int hinc_2 = 0;
				if(mHeight > h_ttl)
				{
					int tt = (mHeight - h_week) / 2;
					hinc_0 = (tt - h_num) / 2;
					hinc_1 = tt - hinc_0;
					hinc_2 = (mHeight - tt - h_week - h_num) / 2 + h_week;
				}
				else if(mHeight == h_ttl)
				{
					hinc_1 = h_num;
					hinc_2 = h_week;
				}
				else
				{
					hinc_1 = mHeight * h_num / h_ttl;
					hinc_2 = mHeight * h_week / h_ttl;
				}	
				
				String L_h0 = getString(Integer.toHexString(hinc_0));
				String L_h1 = getString(Integer.toHexString(hinc_1));
				String L_h2 = getString(Integer.toHexString(hinc_2));
				String l_week = getString(Integer.toHexString(h_week));
				
				// Every numeric field comes from getString, so each number in the string has
				// exactly four hex digits.
				formatstr = "%L" + L_h0 + "%l" + l_num + 
						"%A1" + "%I0000%Y0%I000A%B%I0000%M0%I000A%B%I0000%D0" + "%L" + L_h1 + "%l" + l_week + "%I000B%W"
						+ "%L" + L_h2 + "%l" + l_num + "%I0000%H0%I0012%B%I0000%m0%I0012%B%I0000%S0";
			}
			else
			{
				int hinc = 0;
				if(mHeight >= h_num)
				{
					hinc = (mHeight - h_num) / 2;
				}
				
				t = getString(Integer.toHexString(hinc));
				
				formatstr = "%L" + t + "%l" + l_num + 
						"%I0000%H0%I0012%B%I0000%m0%I0012%B%I0000%S0";
			}
				
			byte[] data_str = formatstr.getBytes();
			int stringlength = data_str.length;
			
			// There is one descriptor and one encoding per glyph, with 8 table bytes each.
			int blockcount = mBitmaps.size();
			
			int len_block =	blockcount * 8;
			// 44 header bytes precede the format string
			int len_info = stringlength + 44;
						
			byte[] data_block = new byte[len_block];	
			Vector<byte[]> mVector = new Vector<byte[]>();
			
			// The starting offset, len_info + len_block, is where glyph data begins, counted from
			// the first byte after the Suid header.
			int len_bmp = getBmpData(tGlobalInfo, mVector, data_block, len_info + len_block);
						
			// The Suid is given the body length only, which excludes the Suid's own bytes.
			Suid tSuid = new Suid(jhsuid_suid_dclk, jhsuid_ver_dclk, len_info + len_block + len_bmp);
			byte[] data_suidDclk = tSuid.getData();
			
			// A null Suid encoding leaves data_actor null, as does a non-positive width or height.
			if(data_suidDclk != null)
			{
				data_actor = new byte[data_suidDclk.length + len_info + len_block + len_bmp];
				int index = 0;			
				System.arraycopy(data_suidDclk, 0, data_actor, index, data_suidDclk.length);
				index += data_suidDclk.length;		
				
				// The first 32 body bytes are left zero. blockcount, len_info and stringlength
				// follow as little-endian ints, so the format string starts at body byte 44.
				index += 4 + 4 + 4 + 20;
				data_actor[index+0] = (byte)(blockcount >> 0);
				data_actor[index+1] = (byte)(blockcount >> 8);
				data_actor[index+2] = (byte)(blockcount >> 16);
				data_actor[index+3] = (byte)(blockcount >> 24);
				index += 4;
				
				data_actor[index+0] = (byte)(len_info >> 0);
				data_actor[index+1] = (byte)(len_info >> 8);
				data_actor[index+2] = (byte)(len_info >> 16);
				data_actor[index+3] = (byte)(len_info >> 24);
				index += 4;
				
				data_actor[index+0] = (byte)(stringlength >> 0);
				data_actor[index+1] = (byte)(stringlength >> 8);
				data_actor[index+2] = (byte)(stringlength >> 16);
				data_actor[index+3] = (byte)(stringlength >> 24);
				index += 4;
				
				// The body continues with the format string, the descriptor table, and then the
				// glyph encodings in table order, matching the offsets getBmpData wrote.
				System.arraycopy(data_str, 0, data_actor, index, stringlength);
				index += stringlength;
				System.arraycopy(data_block, 0, data_actor, index, data_block.length);
				index += data_block.length;
				
				for(int i = 0; i < mVector.size(); i++)
				{
					byte[] data = mVector.get(i);
					System.arraycopy(data, 0, data_actor, index, data.length);
					index += data.length;
				}
				
				// The complete Suid-prefixed block goes through the inherited getData(byte[])
				// overload, and that result is returned.
				data_actor = getData(data_actor);
			}
		}
		return data_actor;
	}
}
