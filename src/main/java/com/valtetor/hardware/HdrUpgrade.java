/*
 * Looks up firmware entries read from hardware_update.xml by UpgradeData at construction, matching
 * an integer hardware id against each entry's hwid string. Each hwid or swver string is turned
 * into bytes by Convert, reversed by convert and read back as an int. getLatest gives the matching
 * entry's version and records its model for getModel; getData reads the matching entry's file from
 * the app's assets. Both take the first matching entry.
 */
package com.valtetor.hardware;

import android.content.res.AssetManager;

import com.valtetor.tools.Convert;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HdrUpgrade {
    private List<UpgradeData.BaseUpdate> mList;
    private String mModel = "";    //indicate the model for the upgrade

    public HdrUpgrade(){
        UpgradeData uData = new UpgradeData();
        mList = uData.getCfgFromXml();
    }

    /**
     * Reverses the first four bytes, so {1,2,3,4} becomes {4,3,2,1}; any later bytes are ignored.
     */
    private byte[] convert(byte[] src){
        byte[] dst = new byte[4];
        dst[3] = src[0];
        dst[2] = src[1];
        dst[1] = src[2];
        dst[0] = src[3];

        return dst;
    }
    
    public String getModel(){
    	return mModel;
    }

    public int getLatest(int hwid){
        int i, j,swver;
        byte[] arr_hwid;
        byte[] arr_swver;

        for(i = 0; i < mList.size(); i++){
            arr_hwid = Convert.convertStringToByte(mList.get(i).getmHwid());
            j = Convert.bytesToInt(convert(arr_hwid),0);
            if(j == hwid){
                arr_swver = Convert.convertStringToByte(mList.get(i).getmSwver());
                swver = Convert.bytesToInt(convert(arr_swver),0);
                mModel = mList.get(i).getmModel();
                return swver;
            }
        }

        // -1 when nothing matches, and mModel then keeps its previous value.
        return -1;
    }

    public byte[] getData(AssetManager am, int hwid){
        int i, j;
        byte[] arr_hwid;
        InputStream instream;
        int contentsize,readsize;
        byte[] content;

        for(i = 0; i < mList.size(); i++){
            arr_hwid = Convert.convertStringToByte(mList.get(i).getmHwid());
            j = Convert.bytesToInt(convert(arr_hwid),0);
            if(j == hwid){
                break;
            }
        }
        if(i >= mList.size()){
            return null;
        }
        try {
			instream = am.open(mList.get(i).getmFile());
			contentsize = 0;
	        try {
				// If available() throws, contentsize stays 0, nothing is read and an empty array
				// is returned.
				contentsize = instream.available();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			content = new byte[contentsize];
	        try {
	        	for(i=0; i<contentsize; i+=readsize){
	                readsize = instream.read(content, i, contentsize-i);
	                if(readsize <= 0){
	                	break;
	                }
	        	}
	            instream.close();
	            // A read that stops early, returning 0 or -1 before contentsize bytes have
	            // arrived, gives null.
	            if(i != contentsize){
	            	return null;
	            }
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        return content;
    }
}
