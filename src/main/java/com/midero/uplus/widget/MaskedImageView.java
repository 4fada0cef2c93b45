/*
 * An ImageView that draws its drawable into an offscreen layer and then cuts it to a
 * subclass-supplied mask bitmap using DST_IN compositing. Only the parts covered by the mask's
 * alpha remain. createMask is called on the first draw and again whenever the cached mask has been
 * recycled.
 */
package com.midero.uplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 支持遮罩的imageview
 *
 */
public abstract class MaskedImageView extends ImageView {
	/**
	 * DST_IN keeps the already drawn image, scaled by the mask's alpha, and discards the mask's
	 * own colour.
	 */
	private static final Xfermode maskMode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN);
	private Paint paint;
	private Bitmap maskBitmap;

	public MaskedImageView(Context context) {
		super(context);
	}

	public MaskedImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskedImageView(final Context context, final AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract Bitmap createMask();

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		int baseCount = canvas.getSaveCount();
		try {
			// Created once and reused on every later draw.
			if (paint == null) {
				paint = new Paint();
				paint.setFilterBitmap(false);
				paint.setXfermode(maskMode);
			}

			// The layer confines the compositing, so the mask cuts only this view's drawable and
			// not what lies beneath it.
			int saveCount = canvas.saveLayer(0, 0, getWidth(),
					getHeight(), null, Canvas.MATRIX_SAVE_FLAG
							| Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			// Stretches the drawable to the full view size.
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.draw(canvas);

			if (maskBitmap == null || maskBitmap.isRecycled()) {
				maskBitmap = createMask();
			}
			canvas.drawBitmap(maskBitmap, 0, 0, paint);
			canvas.restoreToCount(saveCount);
		} catch (Exception e) {
			// On failure, the canvas goes back to its save count from before the layer, so no save
			// is left open.
			canvas.restoreToCount(baseCount);
			System.out
					.println("localStringBuilder=="
							+ "Attempting to draw with recycled bitmap. View ID = ");
		}
	}
}
