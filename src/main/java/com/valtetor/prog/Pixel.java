/*
 * Packs a Bitmap's pixels into a byte buffer at 1, 2 or 4 bits per pixel, as the pixel format of
 * ProgBkgnd and ProgBorder frames. GlobalInfo supplies both the bit depth and each pixel's packed
 * value. Each row is padded to a multiple of 4 bytes, and pixels fill each byte from its most
 * significant bits down.
 */
package com.valtetor.prog;

import android.graphics.Bitmap;

public class Pixel
{
	public byte[] getData(GlobalInfo glbInfo, Bitmap mBitmap)
	{
		byte[] buffer = null;
		
		if(mBitmap == null) return null;
		int bmp_width = mBitmap.getWidth();
		int bmp_height = mBitmap.getHeight();
		
		int[] pixels = new int[bmp_width * bmp_height];
		mBitmap.getPixels(pixels, 0, bmp_width, 0, 0, bmp_width, bmp_height);
		
		//generate bitmap data.
		short bitcount = glbInfo.getBitcount();
		// Row stride in bytes, rounded up to a 4-byte multiple: for a width of 10 at 4 bits, (40 +
		// 31) >> 5 = 2 words, and << 2 gives 8 bytes, although only 5 bytes hold pixels.
		int mWidth = (bmp_width * bitcount + 31) >> 5 << 2;
		buffer = new byte[mWidth * bmp_height];
		// Any bitcount other than 1, 2 or 4 matches no case, so a zero-filled buffer of the
		// computed size is returned.
		switch(bitcount)
		{
		case BITCOUNT_4:
			for(int i = 0, src = 0; i < bmp_height; i++)
			{
				int dst = i * mWidth;
				for(int j = 0; j < bmp_width; j++)
				{
					// Even columns go into the high nibble (shift 4) and odd columns into the low
					// nibble (shift 0). A getIndex value wider than 4 bits would overlap its
					// neighbour, because bits are ORed into a buffer that starts at zero.
					buffer[dst + (j >> 1)] |= (glbInfo.getIndex(pixels[src + j])) << (4 * (1 - (j & 1)));
				}
				src += bmp_width;
			}
			break;

		case BITCOUNT_2:
			for(int i = 0, src = 0; i < bmp_height; i++)
			{
				int dst = i * mWidth;
				for(int j = 0; j < bmp_width; j++)
				{
					// Four pixels per byte: column j & 3 == 0 shifts by 6, and column 3 shifts by
					// 0.
					buffer[dst + (j >> 2)] |= (glbInfo.getIndex(pixels[src + j])) << (2 * (3 - (j & 3)));
				}
				src += bmp_width;
			}
			break;
			
		case BITCOUNT_1:
			for(int i = 0, src = 0; i < bmp_height; i++)
			{
				int dst = i * mWidth;
				for(int j = 0; j < bmp_width; j++)
				{
					// Eight pixels per byte, with column 0 of each byte in bit 7.
					buffer[dst + (j >> 3)] |= (glbInfo.getIndex(pixels[src + j])) << (7 - (j & 7));
				}
				src += bmp_width;
			}
			break;
		}
		return buffer;
	}
	final private static short BITCOUNT_1 = 1;
	final private static short BITCOUNT_2 = 2;
	final private static short BITCOUNT_4 = 4;
}
