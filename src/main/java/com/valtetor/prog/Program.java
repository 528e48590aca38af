/*
 * Models one display program: it keeps the chosen border, background, digital clock and analog
 * clock names together with the image area, lays them out as rectangles inside the screen size,
 * renders a preview bitmap and serializes everything into a byte package with a header and CRC.
 * Screen size and colour mask come from loadConfig, and the saved names come from setProgFile;
 * each setter then reruns updateLayout so all part rectangles stay consistent. getData first lets
 * every active part register with one shared GlobalInfo, then getListData emits the parts in the
 * fixed order border, background, image, digital clock, analog clock.
 */
package com.valtetor.prog;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.valtetor.gif.GifView;
import com.valtetor.jni.JniNative;
import com.valtetor.screen.ScreenData;
import com.valtetor.tools.Convert;
import com.valtetor.tools.GlobalDefine;

import java.util.List;
import java.util.Vector;

public class Program {
	private static final short jhsuid_ver_prog = 0;
	private static final short jhsuid_suid_prog = 2;
	private static final short jhsuid_ver_list = 0;
	private static final short jhsuid_suid_list = 1;
	/**
	 * Byte sizes of the package header, the play control block and the program control block
	 * written by getData and getListData.
	 */
	private static final short size_head = 16;
	private static final short size_play_ctrl = 32;
	private static final short size_prog_ctrl = 52;
	/**
	 * Digital clock column widths in pixels for styles 1 to 4; styles 1 and 2 show date, weekday
	 * and time, while styles 3 and 4 show only the time and are narrower.
	 */
	private static final short dclock_1_width = 70;
	private static final short dclock_2_width = 70;
	private static final short dclock_3_width = 56;
	private static final short dclock_4_width = 56;
	private int mWidth;
	private int mHeight;
	private ParseProgXml.ProgFile mProgFile;
	private JniNative mNative =  new JniNative();

	public ProgImage mProgImage = new ProgImage();
	private ProgBorder mProgBorder = new ProgBorder();
	private ProgBkgnd mProgBkgnd = new ProgBkgnd();
	private ProgDClock mProgDclock = new ProgDClock();
	private ProgAClock mProgAClock = new ProgAClock();
	private int mLayout = 0;
	private String mBorder = "";
	private String mBkgnd = "";
	private String mDclock = "";
	private String mAclock = "";
    /**
     * ARGB mask passed to GlobalInfo; loadConfig narrows it to red or red plus green for single or
     * dual colour screens, and opaque white keeps all channels.
     */
    private int mColorMask = 0xFFFFFFFF;
	public void updateToInit() {
		mLayout = 0;
		mBorder = "";
		mBkgnd = "";
		mDclock = "";
		mAclock = "";
		setScope((short)mWidth, (short)mHeight);
	}
	/**
	 * Reads size and screen type from preferences, then finds the matching type in the screen
	 * configuration list. Its mod bytes pick the mask from the low two bits of byte 4: 0 gives
	 * red, 1 gives red and green, and anything else, or mod data of five bytes or fewer, leaves
	 * all channels.
	 */
	public void loadConfig(SharedPreferences mPreferences) {
        mWidth = mPreferences.getInt("mWidth", GlobalDefine.DEFALUT_SCREEN_WIDTH);
        mHeight = mPreferences.getInt("mHeight", GlobalDefine.DEFALUT_SCREEN_HEIGHT);
        int type = mPreferences.getInt("mType", GlobalDefine.DEFALUT_SCREEN_TYPE);
        ScreenData screenData = new ScreenData();
        List<ScreenData.BaseCfg> list = screenData.getCfgFromXml();
        for(int i=0;i<list.size();i++){
        	int id = Integer.valueOf(list.get(i).getmID());
        	if(id == type){
        		String str_mod = list.get(i).getmMod();
        		byte[] modData = Convert.convertStringToByte(str_mod);
        		if((modData!=null)&&(modData.length>4))
        		if ((modData[4] & 0x03) == 0)
        			mColorMask = 0xFFFF0000;/* R */
        		else if ((modData[4] & 0x03) == 1)
        			mColorMask = 0xFFFFFF00;/* Y */
        		else  mColorMask = 0xFFFFFFFF;
        		else mColorMask = 0xFFFFFFFF;
        	}
        }
        setScope((short)mWidth, (short)mHeight);
	}
	/**
	 * Requires setProgFile to have been called first, because it writes the current part names and
	 * layout back into that same ProgFile object and returns it.
	 */
	public ParseProgXml.ProgFile saveConfig() {
		mProgImage.saveConfig(mProgFile);
		mProgFile.mLayout = mLayout;
		mProgFile.mBorder = mBorder;
		mProgFile.mBkgnd = mBkgnd;
		mProgFile.mDclk = mDclock;
		mProgFile.mAclk = mAclock;
		return mProgFile;
	}
	public void setProgFile(ParseProgXml.ProgFile pFile) {
		// A null file is ignored, so the previous file and part names stay in effect.
		if(pFile!=null){
			mProgFile = pFile;
			mProgImage.loadConfig(mProgFile);
			mLayout = mProgFile.getmLayout();
			mBorder = mProgFile.getmBorder();
			mBkgnd = mProgFile.getmBkgnd();
			mDclock = mProgFile.getmDclk();
			mAclock = mProgFile.getmAclk();
		}
	}
	
	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	
	/************************* border  *****************************************/
	public void setProgBorder(Bitmap bmp, String borderName) {
		mBorder = borderName;
		mProgBorder.setBorder(bmp);
		updateLayout();
	}
	public String getProgBorder() {
		return mBorder;
	}
	/****************************************************************************/
	
	/************************* bkgnd *******************************************/
	public void setProgBkgnd(GifView mGifView, String bkgndName) {
		mBkgnd = bkgndName;
		mProgBkgnd.setGifView(mGifView);
		updateLayout();
	}
	public String getProgBkgnd() {
		return mBkgnd;
	}
	/***************************************************************************/
	
	/************************* dclock ******************************************/
	public void setProgDClock(Vector<Bitmap> mBitmaps, int layout, String format) {
		mLayout = layout;
		mDclock = format;
		mProgFile.mLayout = mLayout;
		mProgFile.mDclk = mDclock;
		mProgDclock.setDclk(mBitmaps, mProgFile.getmLayout(), mDclock);
		updateLayout();
	}
	public void setProgDClock(int layout, String format) {
		mLayout = layout;
		mDclock = format;
		mProgFile.mLayout = mLayout;
		mProgFile.mDclk = mDclock;
		mProgDclock.setDclk(layout, mDclock);
		updateLayout();
	}
	public int getProgDClockLayout() {
		return mLayout;
	}
	public String getProgDClockFormat() {
		return mDclock;
	}
	/***************************************************************************/
	
	/************************ aclock *******************************************/
	public void setProgAClock(String aclkName) {
		mAclock = aclkName;
		updateLayout();
	}
	public String getProgAClock() {
		return mAclock;
	}
	/***************************************************************************/
	
	
	private int getStytle() {
		int stytle = 0;
		switch(mLayout){
		case 0:
			stytle = 0;
			break;
		case 1:
			if(mDclock.equals("yyyy-MM-dd\ndddd\nHH-mm-ss")){
				stytle = 1;
			}else if(mDclock.equals("HH-mm-ss")){
				stytle = 3;
			}
			break;
		case 2:
			if(mDclock.equals("yyyy-MM-dd\ndddd\nHH-mm-ss")){
				stytle = 2;
			}else if(mDclock.equals("HH-mm-ss")){
				stytle = 4;
			}
			break;
		}
		return stytle;
	}
	/**
	 * Carves the screen from the outside in: the border takes the full screen, the background and
	 * clock fill what is inside it, and the image gets what the clock leaves. For example, a
	 * 128x32 screen with a 2-pixel border gives an inner area at (2,2) of 124x28; style 2 then
	 * places a 70-wide clock at x=56 and leaves the image 54x28 at (2,2).
	 */
	private void updateLayout() {
		int x = 0, y = 0;
		int width = mWidth, height = mHeight;
		//border
		if(mBorder.length()>0) {
			mProgBorder.setRect(x, y, width, height);
			// The border thickness is removed from both sides of each axis and clamped at zero so
			// a thick border on a small screen cannot give negative sizes.
			int w_t = mProgBorder.getBorderHeight();
			width -= w_t*2;
			width = width>=0? width : 0;
			height -= w_t*2;
			height = height>=0? height : 0;
			x += w_t;
			y += w_t;
		}
		
		//background
		if(mBkgnd.length()>0) {
			// The background covers the whole inner area and is not reduced by the clock, so it
			// lies under both the clock and the image.
			mProgBkgnd.setRect(x, y, width, height);
		}
		
		//digital clock
		if(mDclock.length()>0) {
			int w_t;
			switch (getStytle()) {
			case 1: // 左
				// The column width is capped at the space that is left, so on narrow screens the
				// clock takes everything and the image width becomes zero.
				w_t = width>=dclock_1_width? dclock_1_width : width;
				mProgDclock.setRect(x, y, w_t, height);
				x += w_t;
				width -= w_t;
				break;
			case 2: // 右
				w_t = width>=dclock_2_width? dclock_2_width : width;
				// Right-side styles keep x and only shrink the width, placing the clock flush with
				// the right edge of the inner area.
				mProgDclock.setRect(x + width - w_t, y, w_t, height);
				width -= w_t;
				break;
			case 3: // 左
				w_t = width>=dclock_3_width? dclock_3_width : width;
				mProgDclock.setRect(x, y, w_t, height);
				x += w_t;
				width -= w_t;
				break;
			case 4: // 右
				w_t = width>=dclock_4_width? dclock_4_width : width;
				mProgDclock.setRect(x + width - w_t, y, w_t, height);
				width -= w_t;
				break;
			default:
				mProgDclock.setRect(x, y, 0, 0);
				break;
			}
		}
		
		mProgImage.setRect(x, y, width, height);
	}
	
	public void setScope(short width, short height){
		mWidth = width;
		mHeight = height;
		mProgImage.setRect(0, 0, mWidth, mHeight);
		updateLayout();
	}
	/**
	 * Returns null when either dimension is zero or less. Layers are painted on black in the order
	 * border, image, digital clock, then background last.
	 */
	public Bitmap getBitmap() {
		Bitmap bmp = null;
		if(mWidth>0 && mHeight>0){
			bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			canvas.drawColor(Color.BLACK);
			//border;
			if(mBorder.length()>0){
				Bitmap tmp = mProgBorder.getBitmap();
				if(tmp!=null){
					canvas.drawBitmap(tmp, mProgBorder.mX, mProgBorder.mY, null);
				}
			}
			//image
			Bitmap tmp = mProgImage.getBitmap();
			if(tmp!=null){
				canvas.drawBitmap(tmp, mProgImage.mX, mProgImage.mY, null);
			}
			//dclock
			if(mDclock.length()>0){
				tmp = mProgDclock.getBitmap();
				if(tmp!=null){
					canvas.drawBitmap(tmp, mProgDclock.mX, mProgDclock.mY, null);
				}
			}
			//aclock
			if(mAclock.length()>0){
				
			}
			//bkgnd
			if(mBkgnd.length()>0){
				tmp = mProgBkgnd.getBitmap();
				if(tmp!=null){
					// The background is drawn inside an offscreen layer that is composited back
					// with alpha 0x7F, so it blends at about half opacity over the parts already
					// painted; restoreToCount pops that layer.
					int sc = canvas.saveLayerAlpha(mProgBkgnd.mX, mProgBkgnd.mY, mProgBkgnd.mX + tmp.getWidth(), mProgBkgnd.mY + tmp.getHeight(), 0x7F, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
					canvas.drawBitmap(tmp, mProgBkgnd.mX, mProgBkgnd.mY, paint);
					canvas.restoreToCount(sc);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Builds the list block as list Suid, play control, program Suid, program control, then the
	 * clip data in the same order as the clip count. Each Suid size field counts the bytes after
	 * the Suid itself; for example, a 100-byte border and 200-byte image give a program Suid size
	 * of 352, a 360-byte program, a list Suid size of 392 and a 400-byte result.
	 */
	private byte[] getListData(GlobalInfo tGlobalInfo) {
		int size_list = 0;
		int size_prog = 0;
		byte[] data_list = null;
		byte[] data_border = null;
		byte[] data_bg = null;
		byte[] data_prog = null;
		byte[] data_img = null;
		byte[] data_dclk = null;
		byte[] data_aclk = null;
		int clipcount = 0;
		//border
		if(mBorder.length()>0){
			data_border = mProgBorder.getData(tGlobalInfo);
			if(data_border != null){
				size_prog += data_border.length;
				clipcount++;
			}
		}
		//bg
		if(mBkgnd.length()>0){
			data_bg = mProgBkgnd.getData(tGlobalInfo);
			if(data_bg!=null){
				size_prog += data_bg.length;
				clipcount++;
			}
		}
		//image
		data_img = mProgImage.getData(tGlobalInfo);
		if(data_img!=null){
			size_prog += data_img.length;
			clipcount++;
		}
		//dclock
		if(mDclock.length()>0){
			data_dclk = mProgDclock.getData(tGlobalInfo);
			if(data_dclk != null){
				size_prog += data_dclk.length;
				clipcount++;
			}
		}
		//aclock
		if(mAclock.length()>0){
			data_aclk = mProgAClock.getData(tGlobalInfo);
			if(data_aclk!=null){
				size_prog += data_aclk.length;
				clipcount++;
			}
		}
		//prog ctrl 
		byte[] data_progCtrl = new byte[size_prog_ctrl];
		// Bytes 44 to 47 of the program control hold the clip count and bytes 48 to 51 hold the
		// block's own size, both little-endian; the earlier bytes stay zero.
		int index = 44;
		data_progCtrl[index++] = (byte)(clipcount>>0);
		data_progCtrl[index++] = (byte)(clipcount>>8);
		data_progCtrl[index++] = (byte)(clipcount>>16);
		data_progCtrl[index++] = (byte)(clipcount>>24);
		data_progCtrl[index++] = (byte)(size_prog_ctrl>>0);
		data_progCtrl[index++] = (byte)(size_prog_ctrl>>8);
		data_progCtrl[index++] = (byte)(size_prog_ctrl>>16);
		data_progCtrl[index] = (byte)(size_prog_ctrl>>24);
		size_prog += size_prog_ctrl;
		//prog suid
		byte[] data_suidProg = new Suid(jhsuid_suid_prog, jhsuid_ver_prog, size_prog).getData();
		if(data_suidProg != null) {
			size_prog += data_suidProg.length;
			//prog data
			data_prog = new byte[size_prog];
			index = 0;
			System.arraycopy(data_suidProg, 0, data_prog, index, data_suidProg.length);
			index += data_suidProg.length;
			System.arraycopy(data_progCtrl, 0, data_prog, index, size_prog_ctrl);
			index += size_prog_ctrl;
			//border
			if(mBorder.length()>0 && data_border!=null){
				System.arraycopy(data_border, 0, data_prog, index, data_border.length);
				index += data_border.length;
			}
			//bg
			if(mBkgnd.length()>0 && data_bg!=null){
				System.arraycopy(data_bg, 0, data_prog, index, data_bg.length);
				index += data_bg.length;
			}
			//img
			if(data_img != null){
				System.arraycopy(data_img, 0, data_prog, index, data_img.length);
				index += data_img.length;
			}
			//dclock
			if(mDclock.length()>0 && data_dclk!=null){
				System.arraycopy(data_dclk, 0, data_prog, index, data_dclk.length);
				index += data_dclk.length;
			}
			//aclock
			if(mAclock.length()>0 && data_aclk!=null){
				System.arraycopy(data_aclk, 0, data_prog, index, data_aclk.length);
				index += data_aclk.length;
			}
			//list ctrl
			size_list = size_prog;
			byte[] data_playCtrl = new byte[size_play_ctrl];
			// Bytes 24 to 27 of the play control hold the value 1 and bytes 28 to 31 hold the
			// block size, little-endian.
			index = 24;
			data_playCtrl[index++] = (byte)(1>>0);
			data_playCtrl[index++] = (byte)(1>>8);
			data_playCtrl[index++] = (byte)(1>>16);
			data_playCtrl[index++] = (byte)(1>>24);
			data_playCtrl[index++] = (byte)(size_play_ctrl>>0);
			data_playCtrl[index++] = (byte)(size_play_ctrl>>8);
			data_playCtrl[index++] = (byte)(size_play_ctrl>>16);
			data_playCtrl[index] = (byte)(size_play_ctrl>>24);
			size_list += size_play_ctrl;
			//list suid 
			byte[] data_suidList = new Suid(jhsuid_suid_list, jhsuid_ver_list, size_list).getData();
			if(data_suidList != null) {
				size_list += data_suidList.length;
				data_list = new byte[size_list];
				index = 0;
				System.arraycopy(data_suidList, 0, data_list, index, data_suidList.length);
				index += data_suidList.length;
				System.arraycopy(data_playCtrl, 0, data_list, index, size_play_ctrl);
				index += size_play_ctrl;
				System.arraycopy(data_prog, 0, data_list, index, data_prog.length);
			}
		}
	return data_list;
	}
	
	/**
	 * The shared GlobalInfo is filled by every active part before it is serialized and then passed
	 * on to getListData, so the global block must be built first. The result is null if either the
	 * global or the list data is null.
	 */
	public byte[] getData() {
		byte[] data = null;
		
		int size;
		GlobalInfo tGlobalInfo = new GlobalInfo(mColorMask);
		tGlobalInfo.initColor();
		
		if(mBorder.length()>0){
        	mProgBorder.initGlobal(tGlobalInfo);
		}
		if(mBkgnd.length()>0){
			mProgBkgnd.initGlobal(tGlobalInfo);
		}
		mProgImage.initGlobal(tGlobalInfo);
		if(mDclock.length()>0){
			mProgDclock.initGlobal(tGlobalInfo);
		}
		if(mAclock.length()>0){
			mProgAClock.initGlobal(tGlobalInfo);
		}
		//global info
		byte[] data_glb = tGlobalInfo.getData();
		if(data_glb!=null){
			byte[] data_list = getListData(tGlobalInfo);
			if(data_list !=null){
				//program
				size = size_head+data_glb.length+data_list.length;
				data = new byte[size];
				// The body starts after the 16-byte header, with the global block first and the
				// list block right after it.
				int index = size_head;
				System.arraycopy(data_glb, 0, data, index, data_glb.length);
				index += data_glb.length;
				System.arraycopy(data_list, 0, data, index, data_list.length);
				//head
				index = size_head+data_glb.length;
				data[0] = 'P';
				data[1] = 'G';
				data[2] = 0;
				data[3] = 0;
				data[4] = (byte)(size>>0);
				data[5] = (byte)(size>>8);
				data[6] = (byte)(size>>16);
				data[7] = (byte)(size>>24);
				data[12] = (byte)(index>>0);
				data[13] = (byte)(index>>8);
				data[14] = (byte)(index>>16);
				data[15] = (byte)(index>>24);
				// The CRC runs over bytes 0 to 7 and then from byte 12 to the end, skipping its
				// own slot at 8 to 11. It is inverted and stored little-endian, and the offset is
				// written before this so it is covered.
				int crc = mNative.CalcCRC32(JniNative.CRC32_INIT, data, 0, 8);
				crc = ~ mNative.CalcCRC32(crc, data, 12, data.length-12);
				data[8] = (byte)(crc>>0);
				data[9] = (byte)(crc>>8);
				data[10] = (byte)(crc>>16);
				data[11] = (byte)(crc>>24);
			}
		}
		return data;
	}
}
