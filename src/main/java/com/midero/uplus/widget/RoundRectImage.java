/*
 * Image view whose mask, given to MaskedImageView through createMask, is a black rounded rectangle
 * covering the whole view with a fixed corner radius.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * 一个带圆角矩形的图片
 *
 */
public class RoundRectImage extends MaskedImageView{

	public RoundRectImage(Context context) {
		super(context);
	}

	public RoundRectImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundRectImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public Bitmap createMask() {
		final int width = getWidth();
		final int height = getHeight();
		// A new bitmap of the current view size is built on each call, and the corners outside the
		// rounded shape stay transparent. createBitmap rejects a zero width or height, so the view
		// must already have a size.
		Bitmap curMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(curMask);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setSubpixelText(true);
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(Color.BLACK);
		// The radius is 20 pixels and is not scaled by screen density.
		float radius = 20;
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, maskPaint);
		return curMask;
	}
}
