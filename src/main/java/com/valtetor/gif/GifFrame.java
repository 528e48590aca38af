/*
 * Holds one bitmap with its delay, chained to a following frame through nextFrame.
 */
package com.valtetor.gif;

import android.graphics.Bitmap;

public class GifFrame {
	public Bitmap image;
	public int delay;
	public GifFrame nextFrame = null;
	
	public GifFrame(Bitmap im, int del){
		image = im;
		delay = del;
	}
}
