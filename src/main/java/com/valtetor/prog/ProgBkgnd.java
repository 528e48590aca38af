/*
 * Turns a decoded GIF held by a GifView into a "movie" actor record wrapped in a clip. initGlobal
 * feeds every pixel of every frame to GlobalInfo.pushColor. getData scales each frame to the clip
 * rectangle, packs it with Pixel, and writes a Suid header, an info block with per-frame delays,
 * and the frame bytes. getBitmap gives a scaled middle frame for display.
 */
package com.valtetor.prog;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.valtetor.gif.GifView;

import java.util.Vector;

public class ProgBkgnd extends ProgClip
{
	public ProgBkgnd()
	{
		mId = 0;
		mType = 0;
	}

	/**
	 * Version and kind passed to Suid for the movie header.
	 */
	private static final short jhsuid_ver_movie = 0;
	private static final short jhsuid_suid_movie = 6;

	/**
	 * Source of frames and delays; getBitmap, initGlobal and getData return early while it is
	 * unset.
	 */
	private GifView mGifView;

	public Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		if(mWidth <= 0 || mHeight <= 0 || mGifView == null) return null;
		
		int cnt = mGifView.gifDecoder.getFrameCount();
		// Uses the middle frame: with 5 frames, cnt/2 picks frame 2.
		Bitmap tmp = mGifView.gifDecoder.getFrameImage(cnt/2);
		
		if(tmp != null) bitmap = zoomImg(tmp, mWidth, mHeight);
		return bitmap;
	}

	/**
	 * Pushes the frames at their decoded size, not scaled to the clip, and stops at the first
	 * frame the decoder returns as null.
	 */
	public void initGlobal(GlobalInfo tGlobalInfo)
	{
		if(mGifView == null) return;
		
		Bitmap bmp;
		int[] pixels;
		
		int cnt = mGifView.gifDecoder.getFrameCount();
		for(int i = 0; i < cnt; i++)
		{
			bmp = mGifView.gifDecoder.getFrameImage(i);
			if(bmp == null) break;
			
			int bmp_width = bmp.getWidth();
			int bmp_height = bmp.getHeight();
			
			pixels = new int[bmp_width * bmp_height];
			bmp.getPixels(pixels, 0, bmp_width, 0, 0, bmp_width, bmp_height);
			
			for(int j = 0, src = 0; j < bmp_height; j++)
			{
				for(int k = 0; k < bmp_width; k++)
				{
					tGlobalInfo.pushColor(pixels[src + k]);
				}
				src += bmp_width;
			}
		}
	}
	
	public void setGifView(GifView mGifView)
	{
		this.mGifView = mGifView;
	}
	
	/**
	 * Zoom Image Size
	 * @param bm original image
	 * @param newWidth Width we want.
	 * @param newHeight Height we want.
	 */
	private static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * Scales each of the first cnt frames to the clip size, packs it, and appends it to bitmaps in
	 * frame order. Returns the total packed length. A null frame resets the total to 0, which
	 * makes getData return null, although frames added earlier stay in the vector.
	 */
	private int getBmpData(GlobalInfo mGlobalInfo, Vector<byte []> bitmaps, int cnt)
	{
		int len_bmp = 0;

		if(mWidth <= 0 || mHeight <=0) return 0;
		Pixel pixel = new Pixel();
		Bitmap tmp, bmp;
		byte[] data;
		
		for(int i = 0, p = 0; i < cnt; i++)
		{
			tmp = mGifView.gifDecoder.getFrameImage(i);
			if(tmp == null) 
			{
				len_bmp = 0;
				break;
			}
			bmp = zoomImg(tmp, mWidth, mHeight);
			data = pixel.getData(mGlobalInfo, bmp);
			bitmaps.add(p++, data);
			
			len_bmp += data.length;
		}
		return len_bmp;
	}
	
	public byte[] getData(GlobalInfo mGlobalInfo)
	{
		if(mWidth <= 0 || mHeight <=0) return null;
		if(mGifView == null)
		{
			return null;
		}

		Vector<byte []> mBitmaps = new Vector<byte []>();
		//get frame count.
		int nFramecount = mGifView.gifDecoder.getFrameCount();
		// Info block size: 4+4 version, 4 play count, 8 reserved, 4 frame count, 4 frame size, 2+2
		// size and 4 offset make 36, plus 4 delay bytes per frame. Three frames give 48.
		int size_movie_info = 36 + (4 * nFramecount);

		int len_bmp = getBmpData(mGlobalInfo, mBitmaps, nFramecount);
		
		if(len_bmp == 0)
		{
			return null;
		}
		// Every frame is scaled to mWidth x mHeight, so frame 0's length stands for all frames.
		int nFramesize = (mBitmaps.get(0)).length;
		
		//generate movie suid head.
		Suid suid_movie = new Suid(jhsuid_suid_movie, jhsuid_ver_movie, size_movie_info + len_bmp);
		byte[] data_suidMovie = suid_movie.getData();
		if(data_suidMovie == null)
		{
			return null;
		}
		
		//generate actor data.
		byte[] data_actor = new byte[size_movie_info + len_bmp + data_suidMovie.length];
		
		//copy suid head to the actor data header.
		int index = 0;
		System.arraycopy(data_suidMovie, 0, data_actor, index, data_suidMovie.length);
		
		//add actor information.
		index += data_suidMovie.length;
		// The version fields are skipped and stay zero, because a new array is zero-filled.
		index += 4; //ver00
		index += 4; //ver01
		
		//playcount
		data_actor[index++] = (byte) (1 >> 0);
		data_actor[index++] = (byte) (1 >> 8);
		data_actor[index++] = (byte) (1 >> 16);
		data_actor[index++] = (byte) (1 >> 24);
		index += 8; //reserved
		//nFramecount
		data_actor[index++] = (byte)(nFramecount >> 0);
		data_actor[index++] = (byte)(nFramecount >> 8);
		data_actor[index++] = (byte)(nFramecount >> 16);
		data_actor[index++] = (byte)(nFramecount >> 24);
		//Framesize
		data_actor[index++] = (byte)(nFramesize >> 0);
		data_actor[index++] = (byte)(nFramesize >> 8);
		data_actor[index++] = (byte)(nFramesize >> 16);
		data_actor[index++] = (byte)(nFramesize >> 24);
		//width
		data_actor[index++] = (byte)(mWidth >> 0);
		data_actor[index++] = (byte)(mWidth >> 8);
		//height
		data_actor[index++] = (byte)(mHeight >> 0);
		data_actor[index++] = (byte)(mHeight >> 8);
		//offset
		int offset = size_movie_info;
		data_actor[index++] = (byte)(offset >> 0);
		data_actor[index++] = (byte)(offset >> 8);
		data_actor[index++] = (byte)(offset >> 16);
		data_actor[index++] = (byte)(offset >> 24);
		
		//interval
		int[] interval = mGifView.gifDecoder.getDelays();
		// Assumes getDelays returns at least nFramecount entries.
		for(int i = 0; i < nFramecount; i++)
		{
			// Integer division truncates: a delay of 95 is written as 9.
			int t = interval[i] / 10;
			data_actor[index++] = (byte)(t >> 0);
			data_actor[index++] = (byte)(t >> 8);
			data_actor[index++] = (byte)(t >> 16);
			data_actor[index++] = (byte)(t >> 24);
		}
		//bitmap data.
		for(int i = 0; i < nFramecount; i++)
		{
			// Frames are concatenated back to back, so frame k starts at offset + k * nFramesize.
			byte[] data = mBitmaps.get(i);
			System.arraycopy(data, 0, data_actor, index, data.length);
			index += data.length;
		}
		
		// Wraps the movie record in the clip record.
		return super.getData(data_actor);
	}
}
