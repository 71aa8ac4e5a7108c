/*
 * A LinearLayout that uses its first draw to record the canvas's maximum bitmap width and height
 * in BitmapLimits, then switches drawing off.
 */
package com.renvovik.eminemnewsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default; this flag makes the first draw happen.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	// Records the canvas's bitmap size limits on the first draw, then stops drawing.
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only hardware-accelerated canvases on API 14 and up are read; otherwise BitmapLimits is
		// left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
			BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true);
	}

}
