/*
 * Image view masked to a rounded rectangle whose corner radius is 5dp, converted to pixels when
 * the view is constructed. createMask draws the black mask bitmap that MaskedImageView uses,
 * taking the radius from the first entry of cornerRadii.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.midero.uplus.util.UplusUtils;

import java.util.Arrays;

/**
 * 圆角矩形图片
 * 
 * 
 */
public class RoundedRectangleImage extends MaskedImageView {
	/**
	 * Every entry holds the same radius, set by initCornerRadii.
	 */
	private float[] cornerRadii = new float[4];
	private Path cornerPath = new Path();

	public RoundedRectangleImage(Context context) {
		super(context);
		initCornerRadii(context);
	}

	public RoundedRectangleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCornerRadii(context);
	}
	
	public RoundedRectangleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCornerRadii(context);
	}


	private void initCornerRadii(Context context) {
		// Every constructor runs this, so the radius follows the density of the context it is
		// given.
		float radius = UplusUtils.dpToPx(context, 5.0F);
		Arrays.fill(cornerRadii, radius);
	}

	@Override
	public Bitmap createMask() {
		final int width = getWidth();
		final int height = getHeight();
		Bitmap curMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(curMask);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setSubpixelText(true);
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(Color.BLACK);
		// Only cornerRadii[0] is used, for both the x and the y radius. As with any createBitmap
		// call, the view needs a non-zero width and height before a mask can be built.
		canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadii[0], cornerRadii[0], maskPaint);
		return curMask;
	}

	private Path getPath() {
		cornerPath.reset();
		RectF rect = new RectF(0, 0, getWidth(), getHeight());
		cornerPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
		return cornerPath;
	}

}
