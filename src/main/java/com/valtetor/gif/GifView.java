/*
 * setGifImage decodes the raw resource completely on the calling thread before it returns. The
 * end-of-parse report (frame index -1) requests a redraw, and onDraw draws only the first frame,
 * at the top-left.
 */
package com.valtetor.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows a GIF resource; gifDecoder holds its decoded frames as soon as setGifImage returns.
 */
public class GifView extends View implements GifAction {
	public GifDecoder gifDecoder = null;

	public GifView(Context context) {
		super(context);
	}

	public void setGifImage(int resId) {
		gifDecoder = new GifDecoder(getResources().openRawResource(resId), this);
		gifDecoder.run();
	}

	public void parseOk(boolean parseStatus, int frameIndex) {
		if (frameIndex == -1)
			postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = gifDecoder == null ? null : gifDecoder.getFrameImage(0);
		if (bmp != null)
			canvas.drawBitmap(bmp, 0, 0, null);
	}
}
