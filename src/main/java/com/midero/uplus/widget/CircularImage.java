/*
 * Supplies MaskedImageView with a circular mask: createMask paints an opaque black, anti-aliased
 * oval filling the view's current bounds on a new transparent ARGB_8888 bitmap and returns it.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * 功能：圆形的imageview
 */


public class CircularImage extends MaskedImageView {
    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMask() {
        // The mask matches the view's current size, so it must be created after layout;
        // Bitmap.createBitmap rejects a zero width or height.
        final int width = getWidth();
        final int height = getHeight();

        final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(mask);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);

        canvas.drawOval(new RectF(0, 0, width, height), paint);

        return mask;
    }
}
