/*
 * Builds an animated frame border from a tile bitmap placed along all four edges of the clip
 * rectangle. The tile is repeated into one strip as long as the perimeter (bottom, left, top,
 * right), and each side is cut from that strip and mirrored or rotated into place. getBitmap
 * renders one still composite. getData makes one frame per pixel of tile width, each frame
 * shifting the tile pattern by one more pixel, and writes the four packed sides per frame under a
 * Suid header and a 60-byte info block.
 */
package com.valtetor.prog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.Vector;

public class ProgBorder extends ProgClip
{
	public ProgBorder()
	{
		mId = 0;
		mType = 2;
	}
	
	final private static short jhsuid_ver_border = 0;
	final private static short jhsuid_suid_border = 4;
	
	/**
	 * 8 version, 8 reserved, 4 constant, 4 frame count and 4 frame size bytes, plus four 8-byte
	 * side descriptors, make 60.
	 */
	final private static short size_border_info = 60;
	
	/**
	 * Border tile; its height is the border thickness, and its width sets how many animation
	 * frames getData builds.
	 */
	private Bitmap mBitmap;
	
	/**
	 * Pushes each tile pixel once in row order; the sides are built from these same pixels, only
	 * moved.
	 */
	public void initGlobal(GlobalInfo tGlobalInfo)
	{
		int bmp_width, bmp_height;
		if(mBitmap != null)
		{
			bmp_width = mBitmap.getWidth();
			bmp_height = mBitmap.getHeight();
			int[] pixels = new int[bmp_width * bmp_height];
			mBitmap.getPixels(pixels, 0, bmp_width, 0, 0, bmp_width, bmp_height);
			for(int i = 0, src = 0; i < bmp_height; i++)
			{
				for(int j = 0; j < bmp_width; j++)
				{
					tGlobalInfo.pushColor(pixels[src + j]);
				}
				src += bmp_width;
			}
		}
	}

	public int getBorderHeight()
	{
		// Returns the border thickness, or 0 without a tile.
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}
	
	public Bitmap getBitmap()
	{
		if(mWidth <= 0 || mHeight <= 0 || mBitmap == null) return null;
		
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas bCanvas = new Canvas(bitmap);
        
        //Calculate the size.
        int w_bmp = mBitmap.getWidth();
        int h_bmp = mBitmap.getHeight();
        int h = 0;
        // Length of each vertical side between the top and bottom strips: mHeight 100 with a tile
        // 10 high gives 80. If mHeight is 20 or less, h is 0.
        if(mHeight > h_bmp * 2) h = mHeight - h_bmp * 2;
        
        //Get border round data.
        Bitmap bmps = Bitmap.createBitmap((mWidth + h) * 2, h_bmp, Bitmap.Config.ARGB_8888);
        Bitmap temBmp;
        Canvas canvas = new Canvas(bmps);
        
        // The last tile may overrun the strip; the canvas clips it.
        for(int i = 0; i < (mWidth + h) * 2; i += w_bmp)
        {
        	canvas.drawBitmap(mBitmap, i, 0f, null);
        }
        
        //Draw border.
        int t = 0;
        //bottom
        Matrix b_matrix = new Matrix();
        // The bottom segment is mirrored horizontally so the pattern continues around the corner.
        b_matrix.postScale(-1f, 1f);
        temBmp = Bitmap.createBitmap(bmps, t, 0, mWidth, h_bmp, b_matrix, false);
        bCanvas.drawBitmap(temBmp, 0, mHeight - h_bmp, null);
        t += mWidth;
        
        //left
        Matrix l_matrix = new Matrix();
        // Rotating the h x h_bmp segment gives an h_bmp-wide, h-tall side, which is then mirrored.
        l_matrix.setRotate(-90f);
        l_matrix.postScale(-1f, 1f);
        temBmp = Bitmap.createBitmap(bmps, t, 0, h, h_bmp, l_matrix, false);
        // The left side starts below the top strip, at y = h_bmp.
        bCanvas.drawBitmap(temBmp, 0f, h_bmp, null);
        t += h;
        
        //top
        Matrix t_matrix = new Matrix();
        // The top is flipped vertically so the tile's same edge faces the inside.
        t_matrix.postScale(1f, -1f);
        temBmp = Bitmap.createBitmap(bmps, t, 0, mWidth, h_bmp, t_matrix, false);
        bCanvas.drawBitmap(temBmp, 0f, 0f, null);
        t += mWidth;
        
        //right
        Matrix r_matrix = new Matrix();
        // The right side's turn and mirror run the strip the opposite way from the left side.
        r_matrix.setRotate(90f);
        r_matrix.postScale(-1f, 1f);
        temBmp = Bitmap.createBitmap(bmps, t, 0, h, h_bmp, r_matrix, false);
        // The sides run between the top and bottom strips; the right one ends at the right edge.
        bCanvas.drawBitmap(temBmp, mWidth - h_bmp, h_bmp, null);
		
        return bitmap;
	}
	
	public void setBorder(Bitmap bmpBorder)
	{
		mBitmap = bmpBorder;
	}
	
	public Bitmap getBorder()
	{
		return mBitmap;
	}

	/**
	 * For each shift i from 0 to w_bmp - 1, redraws the perimeter strip with the tile pattern
	 * moved i pixels along, then cuts and packs the four sides into bitmaps. Each frame adds four
	 * entries in the order bottom, left, top, right. The sum of all their lengths is returned.
	 */
	private int getBorderData(GlobalInfo ginfo, Vector<byte []> bitmaps)
	{
		int len_bmp = 0;

		if(mBitmap == null) return 0;
		
		//get border data.
        int w_bmp = mBitmap.getWidth();
        int h_bmp = mBitmap.getHeight();
        
        Pixel pixel = new Pixel();
        byte[] data = null;
        Bitmap bmp;
        
        int h = 0;
        if(mHeight > h_bmp * 2) h = mHeight - h_bmp * 2;
        
        Bitmap bmps = Bitmap.createBitmap((mWidth + h) * 2, h_bmp, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmps);
        
		for(int i = 0, p = 0; i < w_bmp; i++)
		{
			if(i > 0)
			{
				// Fills the first i pixels with the tile's last i columns so the pattern wraps:
				// with w_bmp 8 and i 3, columns 5 to 7 land at x 0 to 2.
				bmp = Bitmap.createBitmap(mBitmap, w_bmp - i, 0, i, h_bmp);
				canvas.drawBitmap(bmp, 0f, 0f, null);
			}
			// Whole tiles after the shift: a 260 strip with i 3 and w_bmp 8 gives 257 / 8 = 32.
			int cnt = ((mWidth + h) * 2 - i) / w_bmp;
			for(int j = 0; j < cnt; j++)
			{
				canvas.drawBitmap(mBitmap, i + j * w_bmp, 0f, null);
			}
			// Leftover width for a partial tile: 257 - 256 = 1 column from the tile's left edge.
			int w = ((mWidth + h) * 2 - i) - w_bmp * cnt;
			if(w > 0)
			{
				bmp = Bitmap.createBitmap(mBitmap, 0, 0, w, h_bmp);
				canvas.drawBitmap(bmp, i + cnt * w_bmp, 0f, null);
			}

			// The cutting matches getBitmap, so each frame has the same side shapes.
			int t = 0;
			//bottom
	        Matrix b_matrix = new Matrix();
	        b_matrix.postScale(-1f, 1f);
	        bmp = Bitmap.createBitmap(bmps, t, 0, mWidth, h_bmp, b_matrix, false);
	        data = pixel.getData(ginfo, bmp);
			bitmaps.add(p++, data);
			t += mWidth;
			len_bmp += data.length;
			
	        //left
	        Matrix l_matrix = new Matrix();
	        l_matrix.setRotate(-90f);
	        l_matrix.postScale(-1f, 1f);
	        bmp = Bitmap.createBitmap(bmps, t, 0, h, h_bmp, l_matrix, false);
	        data = pixel.getData(ginfo, bmp);
			bitmaps.add(p++, data);
			t += h;
			len_bmp += data.length;

	        //top
	        Matrix t_matrix = new Matrix();
	        t_matrix.postScale(1f, -1f);
	        bmp = Bitmap.createBitmap(bmps, t, 0, mWidth, h_bmp, t_matrix, false);
	        data = pixel.getData(ginfo, bmp);
			bitmaps.add(p++, data);
			t += mWidth;
			len_bmp += data.length;

	        //right
	        Matrix r_matrix = new Matrix();
	        r_matrix.setRotate(90f);
	        r_matrix.postScale(-1f, 1f);
	        bmp = Bitmap.createBitmap(bmps, t, 0, h, h_bmp, r_matrix, false);
	        data = pixel.getData(ginfo, bmp);
			bitmaps.add(p++, data);
			len_bmp += data.length;
		}
		
		return len_bmp;
	}
	
	public byte[] getData(GlobalInfo mGlobalInfo)
	{
		Vector<byte []> mBitmaps = new Vector<byte []>();
		
		int len_bmp = getBorderData(mGlobalInfo, mBitmaps);

		// Fewer than four entries means no frames were built, which happens when no tile is set.
		if(mBitmaps.size() < 4)
		{
			return null;
		}
		
		//get frame count.
		int nFramecount = mBitmaps.size() / 4;
		// Bytes per frame: the packed sizes of all four sides, which are the same in every frame.
		int nFramesize = (mBitmaps.get(0)).length + (mBitmaps.get(1)).length
		+ (mBitmaps.get(2)).length + (mBitmaps.get(3)).length;
		
		//generate movie suid head.
		Suid suid_border = new Suid(jhsuid_suid_border, jhsuid_ver_border, size_border_info + len_bmp);
		byte[] data_suidBorder = suid_border.getData();
		if(data_suidBorder == null)
		{
			return null;
		}
		
		//generate actor data.
		byte[] data_actor = new byte[size_border_info + len_bmp + data_suidBorder.length];
		
		//copy suid head to the actor data header.
		int index = 0;
		System.arraycopy(data_suidBorder, 0, data_actor, index, data_suidBorder.length);
		
		//add actor information.
		index += data_suidBorder.length;
		index += 4; //ver00
		index += 4; //ver01
		index += 8; //reserved
		
		// Fixed 32-bit little-endian value written after the reserved bytes.
		data_actor[index++] = (byte) (3 >> 0);
		data_actor[index++] = (byte) (3 >> 8);
		data_actor[index++] = (byte) (3 >> 16);
		data_actor[index++] = (byte) (3 >> 24);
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
		
		//top border
		int mw = mWidth;
		int mh = mBitmap.getHeight();
		int offset = size_border_info;
		//width
		data_actor[index++] = (byte)(mw >> 0);
		data_actor[index++] = (byte)(mw >> 8);
		//height
		data_actor[index++] = (byte)(mh >> 0);
		data_actor[index++] = (byte)(mh >> 8);
		//offset
		data_actor[index++] = (byte)(offset >> 0);
		data_actor[index++] = (byte)(offset >> 8);
		data_actor[index++] = (byte)(offset >> 16);
		data_actor[index++] = (byte)(offset >> 24);
		// The top side is vector entry 2 of a frame, so its length moves the offset to the bottom
		// side.
		offset += mBitmaps.get(2).length;
		
		//bottom border
		mw = mWidth;
		mh = mBitmap.getHeight();
		//width
		data_actor[index++] = (byte)(mw >> 0);
		data_actor[index++] = (byte)(mw >> 8);
		//height
		data_actor[index++] = (byte)(mh >> 0);
		data_actor[index++] = (byte)(mh >> 8);
		//offset
		data_actor[index++] = (byte)(offset >> 0);
		data_actor[index++] = (byte)(offset >> 8);
		data_actor[index++] = (byte)(offset >> 16);
		data_actor[index++] = (byte)(offset >> 24);
		offset += mBitmaps.get(0).length;
		
		//left border
		mw = mBitmap.getHeight();
		if(mHeight > mBitmap.getHeight() * 2) mh = mHeight - mBitmap.getHeight() * 2;
		else mh = 0;
		//width
		data_actor[index++] = (byte)(mw >> 0);
		data_actor[index++] = (byte)(mw >> 8);
		//height
		data_actor[index++] = (byte)(mh >> 0);
		data_actor[index++] = (byte)(mh >> 8);
		//offset
		data_actor[index++] = (byte)(offset >> 0);
		data_actor[index++] = (byte)(offset >> 8);
		data_actor[index++] = (byte)(offset >> 16);
		data_actor[index++] = (byte)(offset >> 24);
		offset += mBitmaps.get(1).length;
		
		//right border
		mw = mBitmap.getHeight();
		if(mHeight > mBitmap.getHeight() * 2) mh = mHeight - mBitmap.getHeight() * 2;
		else mh = 0;
		//width
		data_actor[index++] = (byte)(mw >> 0);
		data_actor[index++] = (byte)(mw >> 8);
		//height
		data_actor[index++] = (byte)(mh >> 0);
		data_actor[index++] = (byte)(mh >> 8);
		//offset
		data_actor[index++] = (byte)(offset >> 0);
		data_actor[index++] = (byte)(offset >> 8);
		data_actor[index++] = (byte)(offset >> 16);
		data_actor[index++] = (byte)(offset >> 24);
		
		//bitmap data
		for(int i = 0, j = 0; i < nFramecount; i++, j += 4)
		{
			//top border
			byte[] t_data = mBitmaps.elementAt(j + 2);
			System.arraycopy(t_data, 0, data_actor, index, t_data.length);
			index += t_data.length;
			
			//bottom border
			byte[] b_data = mBitmaps.get(j);
			System.arraycopy(b_data, 0, data_actor, index, b_data.length);
			index += b_data.length;
			
			//left border
			byte[] l_data = mBitmaps.get(j + 1);
			System.arraycopy(l_data, 0, data_actor, index, l_data.length);
			index += l_data.length;
			
			//right border
			byte[] r_data = mBitmaps.get(j + 3);
			System.arraycopy(r_data, 0, data_actor, index, r_data.length);
			index += r_data.length;
		}
		
		// Wraps the border record in the clip record.
		return super.getData(data_actor);
	}
}
