/*
 * Draws its image vertically centred in the line's top-to-bottom box instead of on the baseline.
 * For example, top 0, bottom 40 and a drawable bottom of 20 shift the image down by 10.
 */
package com.midero.uplus.effect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan{

	public CenteredImageSpan(Drawable b) {
		super(b);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = getDrawable();
		// save and restore undo the translate so that later drawing on the canvas is not offset.
		canvas.save();
		canvas.translate(x, top + (bottom - top - b.getBounds().bottom) / 2);
		b.draw(canvas);
		canvas.restore();
	}
}
