/*
 * Handles a text clip: its text, font settings and entry timing are loaded from and saved to a
 * ParseProgXml.ProgFile. Size, colour and bold are mirrored into a shared Paint by their setters.
 * getBitmap draws the whole text as a single vertically centred line. getData splits the text into
 * chunks that fit mWidth and renders each chunk to its own bitmap on the same baseline. It then
 * encodes the bitmaps through Pixel and packs a 60-byte info header, a descriptor table and the
 * encodings behind a Suid header. initGlobal registers only the paint colour with GlobalInfo.
 */
package com.valtetor.prog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Vector;

public class ProgImage extends ProgClip {

	private short mEntryEffect;
	private int mEntryInterval;
	private int mEntryStay;
	private String mText;
	private String mFontName;
	private int mFontSize;
	private int mFontColor;
	private boolean mFontBold;
	
	/**
	 * The four strings map one-to-one to Color.RED, GREEN, YELLOW and WHITE in colorStrToInt and
	 * colorInToStr.
	 */
	private static final String[] arr_color = { "0xFFFF0000", "0xFF00FF00", "0xFFFFFF00", "0xFFFFFFFF" };
	
	private Paint mPaint;
	
	private final static short jhsuid_suid_img = 0x05;
	private final static short jhsuid_ver_img = 0;
	
	/**
	 * Length of the info header that follows the Suid header; the descriptor table starts right
	 * after it.
	 */
	private static final short size_img_info = 60;
	
	public ProgImage()
	{
		super();
		mId = 1;
		mType = 1;
		mPaint = new Paint();
	}
	
	public void initGlobal(GlobalInfo tGlobalInfo)
	{
		// Pushes a single colour, the one last set through setmFontColor or loadConfig.
		tGlobalInfo.pushColor(mPaint.getColor());
	}
	
	/**
	 * An empty string and an unrecognised string both fall back to red.
	 */
	private int colorStrToInt(String fontColor)
	{
		int color;
		
		if (fontColor.length() == 0)
		{
			color = Color.RED;
		}
		else if (fontColor.equals(arr_color[0]))
		{
			color = Color.RED;
		}
		else if (fontColor.equals(arr_color[1]))
		{
			color = Color.GREEN;
		}
		else if (fontColor.equals(arr_color[2]))
		{
			color = Color.YELLOW;
		}
		else if (fontColor.equals(arr_color[3]))
		{
			color = Color.WHITE;
		}
		else
		{
			color = Color.RED;
		}
		
		return color;
	}
	
	private String colorInToStr(int color)
	{
		String scolor;
		
		// Any colour outside the four becomes the red string, so a save and load round trip turns
		// it into red.
		switch (color)
		{
		case Color.RED:
			scolor = arr_color[0];
			break;
		case Color.GREEN:
			scolor = arr_color[1];
			break;
		case Color.YELLOW:
			scolor = arr_color[2];
			break;
		case Color.WHITE:
			scolor = arr_color[3];
			break;
		default:
			scolor = arr_color[0];
		}
		
		return scolor;
	}
	
	public void loadConfig(ParseProgXml.ProgFile pFile)
	{
		if(pFile != null)
		{
			// Numeric fields go through Short.valueOf and Integer.valueOf, which throw
			// NumberFormatException on non-numeric text. A null pFile leaves every field
			// unchanged.
			mEntryEffect = Short.valueOf(pFile.getmEntryEffect());
			mEntryInterval = Integer.valueOf(pFile.getmEntryInterval());
			mEntryStay = Integer.valueOf(pFile.getmEntryStay());			
			mText = pFile.getmText();	
			mFontName = pFile.getmFontName();
			
			int val = Integer.valueOf(pFile.getmFontSize());
			// Size, colour and bold go through their setters so that mPaint is updated too.
			setmFontSize(val);
			
			val = colorStrToInt(pFile.getmFontColor());
			setmFontColor(val);
			
			// Only the exact string "true" turns bold on.
			setmFontBold(pFile.getmFontBold().equals("true") ? true : false);
		}			
	}
	
	public void saveConfig(ParseProgXml.ProgFile pFile)
	{
		pFile.mEntryEffect = String.valueOf(mEntryEffect);
		pFile.mEntryInterval = String.valueOf(mEntryInterval);
		pFile.mEntryStay = String.valueOf(mEntryStay);
		pFile.mText = mText;
		pFile.mFontName = mFontName;
		pFile.mFontSize = String.valueOf(mFontSize);
		pFile.mFontColor = colorInToStr(mFontColor);
		pFile.mFontBold = mFontBold ? "true" : "false";
	}
	
	public Paint getPaint()
	{
		return mPaint;
	}
	
	public void setPaintFontName(Typeface font)
	{
		mPaint.setTypeface(font);
	}
	
	public short getmEntryEffect() {
		return mEntryEffect;
	}
	public void setmEntryEffect(short mEntryEffect) {
		this.mEntryEffect = mEntryEffect;
	}
	public int getmEntryInterval() {
		return mEntryInterval;
	}
	public void setmEntryInterval(int mEntryInterval) {
		this.mEntryInterval = mEntryInterval;
	}
	public int getmEntryStay() {
		return mEntryStay;
	}
	public void setmEntryStay(int mEntryStay) {
		this.mEntryStay = mEntryStay;
	}
	public String getmText() {
		return mText;
	}
	public void setmText(String mText) {
		this.mText = mText;
	}
	public String getmFontName() {
		return mFontName;
	}
	public void setmFontName(String mFontName) {
		this.mFontName = mFontName;
	}
	public int getmFontSize() {
		return mFontSize;
	}
	/**
	 * The size, colour and bold setters keep the field and mPaint in step, which measuring and
	 * drawing in getBitmap and getData rely on.
	 */
	public void setmFontSize(int mFontSize) {
		this.mFontSize = mFontSize;
		mPaint.setTextSize(mFontSize);
	}
	public int getmFontColor() {
		return mFontColor;
	}
	public void setmFontColor(int mFontColor) {
		this.mFontColor = mFontColor;
		mPaint.setColor(mFontColor);
	}
	public boolean ismFontBold() {
		return mFontBold;
	}
	public void setmFontBold(boolean mFontBold) {
		this.mFontBold = mFontBold;
		mPaint.setFakeBoldText(mFontBold);
	}
	
	private float getTextWidth(String str)
	{
		return mPaint.measureText(str);
	}
	
	public Bitmap getBitmap()
	{
		String text;
		Bitmap bmp = null;
		
		// This is a reference comparison, so only the interned "" literal, or no text yet, skips
		// drawing. Newlines are removed because drawText draws a single line.
		if(mText != null && mText != "")
		{
			text = mText.replace("\n", "");
			
			if(mWidth > 0 && mHeight > 0)
			{
				bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				canvas.drawColor(Color.BLACK);		
				
				// Computes the baseline for vertical centring. Ascent is negative, so with mHeight
				// 32, ascent -12 and descent 4, the font is 16 pixels high, its top sits at 8 and
				// the baseline at 20.
				Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
				float fontHeight = fontMetrics.descent - fontMetrics.ascent;			
				float textBaseY = (mHeight - fontHeight)/2 - fontMetrics.ascent;
				// Draws from x 0; text wider than mWidth is clipped on the right.
				canvas.drawText(text, 0, textBaseY, mPaint);
			}
		}
		
		return bmp;
	}
	
	/**
	 * Greedily splits text into chunks that fit mWidth, appending each to mVector and returning
	 * their count. The prefix end i grows one character at a time. An exact fit is cut at i, an
	 * overflow is cut one character earlier, and a single character wider than mWidth becomes a
	 * chunk of its own. With 8-pixel characters, mWidth 20 and "abcde", the chunks are "ab", "cd"
	 * and "e", for a count of 3.
	 */
	private int getBlockCnt(Vector<String> mVector, String text)
	{
		int count = 0;
		int len = text.length();
		int start = 0;
		
		if(len > 0)
		{
			for(int i = 1; i <= len; i++)
			{
				String str = text.substring(start, i);
				float w = mPaint.measureText(str);
				if(w < mWidth)
				{
					if(i == len)
					{
						mVector.addElement(str);
						count += 1;
						break;
					}
				}
				else if(w == mWidth)
				{
					mVector.addElement(str);
					start = i;
					count += 1;
				}
				else
				{
					if(i - 1 > start)
					{
						// Stepping i back means the loop's i++ retries the overflowing character
						// as the start of the next chunk.
						i = i - 1;
						str = text.substring(start, i);
						mVector.addElement(str);
						
						start = i;
					}
					else
					{
						mVector.addElement(str);
						start = i;
					}
					
					count += 1;
				}
			}
		}
		else
		{
			// Empty text still yields one empty chunk, so getData emits at least one block.
			mVector.addElement(text.substring(0, 0));
			count += 1;
		}
		
		return count;
	}
	
	public byte[] getData(GlobalInfo tGlobalInfo)
	{
		byte[] data_actor = null;
		String text;
		
		if(mWidth > 0 && mHeight > 0)
		{
			// Unlike getBitmap, an empty string is encoded too, as one blank block.
			if(mText != null)
			{
				Pixel pixel = new Pixel();
				
				text = mText.replace("\n", "");
						
				Vector<String> mstrs = new Vector<String>();
				int blockcount = getBlockCnt(mstrs, text);
										
				Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
				float fontHeight = fontMetrics.descent - fontMetrics.ascent;			
				// Uses the same baseline as getBitmap, so the chunk bitmaps line up with the
				// single-line drawing.
				float textBaseY = (mHeight - fontHeight)/2 - fontMetrics.ascent;
				
				// Offsets are counted from the first byte after the Suid header: the 60 info bytes
				// and the table come before the first encoding.
				int offset = size_img_info + blockcount * 8;
				byte[] data_bmp = null;
				byte[] data_block = new byte[blockcount * 8];	
				int index = 0;
				int size_bmp = 0;
				
				Vector<byte[]> bmpVector = new Vector<byte[]>();
				
				for(int i = 0; i < blockcount; i++)
				{
					Bitmap alpha;
					Canvas canvas;
					String str = mstrs.elementAt(i);
					
					// The bitmap width is the measured chunk width rounded up. A zero width (an
					// empty chunk) gets a 1-pixel blank bitmap instead, because createBitmap
					// rejects a zero size.
					int text_w = (int) Math.ceil(getTextWidth(str));	
					
					if(text_w > 0)
					{		
						alpha = Bitmap.createBitmap(text_w, mHeight, Bitmap.Config.ARGB_8888);
						canvas = new Canvas(alpha);		
						canvas.drawColor(Color.BLACK);
						
						canvas.drawText(str, 0, textBaseY, mPaint);
					}
					else
					{
						alpha = Bitmap.createBitmap(1, mHeight, Bitmap.Config.ARGB_8888);
					}		
			
					data_bmp = pixel.getData(tGlobalInfo, alpha);
					bmpVector.add(data_bmp);
					
					size_bmp += data_bmp.length;
					
					int w = alpha.getWidth();
					int h = alpha.getHeight();
					// Writes an 8-byte little-endian descriptor: 16-bit width, 16-bit height and
					// the 32-bit offset of this block's encoding.
					data_block[index] = (byte)(w >> 0);
					data_block[index+1] = (byte)(w >> 8);
					data_block[index+2] = (byte)(h >> 0);
					data_block[index+3] = (byte)(h >> 8);
					data_block[index+4] = (byte)(offset >> 0);
					data_block[index+5] = (byte)(offset >> 8);
					data_block[index+6] = (byte)(offset >> 16);
					data_block[index+7] = (byte)(offset >> 24);
					index += 8;
					offset += data_bmp.length;	
				}
				
				Suid tSuid = new Suid(jhsuid_suid_img, jhsuid_ver_img, size_img_info + blockcount * 8 + size_bmp);
				byte[] data_suidImg = tSuid.getData();
				
				if(data_suidImg != null)
				{			
					data_actor = new byte[data_suidImg.length + size_img_info + blockcount * 8 + size_bmp];
					index = 0;				
					System.arraycopy(data_suidImg, 0, data_actor, index, data_suidImg.length);
					index += data_suidImg.length;
					
					// Info header layout: effect at byte 12 (2 bytes), interval at 16 and stay at
					// 20 (4 bytes each), and blockcount at 56, ending at exactly size_img_info.
					// All other header bytes stay zero.
					index += 4 + 4 + 4;
					data_actor[index + 0] = (byte)(mEntryEffect >> 0);
					data_actor[index + 1] = (byte)(mEntryEffect >> 8);
					index += 2 + 2;
					data_actor[index + 0] = (byte)(mEntryInterval >> 0);
					data_actor[index + 1] = (byte)(mEntryInterval >> 8);
					data_actor[index + 2] = (byte)(mEntryInterval >> 16);
					data_actor[index + 3] = (byte)(mEntryInterval >> 24);
					index += 4;
					data_actor[index + 0] = (byte)(mEntryStay >> 0);
					data_actor[index + 1] = (byte)(mEntryStay >> 8);
					data_actor[index + 2] = (byte)(mEntryStay >> 16);
					data_actor[index + 3] = (byte)(mEntryStay >> 24);
					
					index += 4 + 2 + 2 + 4 + 4 + 20;
					data_actor[index + 0] = (byte)(blockcount >> 0);
					data_actor[index + 1] = (byte)(blockcount >> 8);
					data_actor[index + 2] = (byte)(blockcount >> 16);
					data_actor[index + 3] = (byte)(blockcount >> 24);
					index += 4;
					
					System.arraycopy(data_block, 0, data_actor, index, data_block.length);
					index += data_block.length;
					
					for(int i = 0; i < blockcount; i++)
					{
						data_bmp = bmpVector.get(i);
						System.arraycopy(data_bmp, 0, data_actor, index, data_bmp.length);
						index += data_bmp.length;
					}
					
					// The result passes through the inherited getData(byte[]) overload. Null text,
					// a non-positive size or a null Suid encoding returns null instead.
					data_actor = getData(data_actor);
				}
			}
		}
		return data_actor;
	}
}
