/*
 * Layout whose first draw reads the canvas's maximum bitmap width and height into TextureSize's
 * static fields when hardware accelerated, then disables its own drawing so the read happens once.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing must be enabled for the read to run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		// Canvas.isHardwareAccelerated needs API 14; software canvases record nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Do not draw this layout
		setWillNotDraw(true);
	}
}
