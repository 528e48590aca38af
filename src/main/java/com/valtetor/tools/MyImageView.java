package com.valtetor.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image buttons of Home: an ImageView that dims while it is pressed.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// This runs on every state change, so the alpha follows press and release.
		setAlpha(isPressed() ? 0.6f : 1.0f);
	}
}
